package dev.taltania.fileloom.office.legacy

internal val CfbfMagic = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte())

internal const val HEADER_DIFAT_ENTRIES = 109

private const val FREE_SECTOR = -1

internal const val END_OF_CHAIN = -2

private const val FAT_SECTOR = -3

private const val DIFAT_SECTOR = -4

private const val NO_STREAM = -1

internal const val DIRECTORY_ENTRY_SIZE = 128

/**
 * Trailing bytes that do not fill a whole Int are dropped.
 */
internal fun ByteArray.toIntArrayLe(): IntArray =
    IntArray(size / 4) { i32(it * 4) }

internal fun ByteArray.u64(offset: Int): Long {
    if (offset + 8 > size) return 0L
    var value = 0L
    for (shift in 0 until 64 step 8) {
        value = value or ((this[offset + shift / 8].toLong() and 0xFFL) shl shift)
    }
    return value
}
