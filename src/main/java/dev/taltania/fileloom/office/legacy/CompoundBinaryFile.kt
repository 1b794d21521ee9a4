/*
 * Parses a Compound File Binary Format container held wholly in memory and returns the bytes of a
 * named stream. `open` validates the header, then builds the FAT from the header and DIFAT sector
 * lists, follows the FAT to the directory, and loads the root entry's mini stream and the mini
 * FAT. The order matters because each step needs the tables read before it. `stream` then looks up
 * a directory entry by name and walks either the FAT or the mini FAT to gather its bytes. Any
 * out-of-range sector or revisited sector ends a chain, so cyclic or truncated files cannot loop
 * forever.
 */
package dev.taltania.fileloom.office.legacy

import java.io.File
import java.nio.charset.Charset

internal val CfbfMagic = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte())

internal const val HEADER_DIFAT_ENTRIES = 109

private const val FREE_SECTOR = -1

/**
 * Chain walkers stop when a table entry holds this value; any other negative value also ends a
 * walk through their `sector >= 0` loop test.
 */
internal const val END_OF_CHAIN = -2

private const val FAT_SECTOR = -3

private const val DIFAT_SECTOR = -4

private const val NO_STREAM = -1

internal const val DIRECTORY_ENTRY_SIZE = 128

/**
 * Every 4 bytes become one table entry and trailing bytes past a multiple of 4 are dropped, so 10
 * bytes give 2 entries.
 */
internal fun ByteArray.toIntArrayLe(): IntArray =
    IntArray(size / 4) { i32(it * 4) }

/**
 * Assembles eight bytes little-endian, so 0x10, 0x02 followed by six zeros gives 0x0210 = 528;
 * fewer than 8 bytes left yields 0.
 */
internal fun ByteArray.u64(offset: Int): Long {
    if (offset + 8 > size) return 0L
    var value = 0L
    for (shift in 0 until 64 step 8) {
        value = value or ((this[offset + shift / 8].toLong() and 0xFFL) shl shift)
    }
    return value
}

internal class CompoundBinaryFile private constructor(
    private val bytes: ByteArray,
    private val sectorSize: Int,
    private val fat: IntArray,
    private val miniFat: IntArray,
    private val miniCutoffSize: Int,
    private val directoryEntries: List<DirectoryEntry>,
    private val rootMiniStream: ByteArray?,
) {
    /**
     * Takes the first stream entry whose name matches ignoring case, or returns null; an entry
     * with no start sector or a non-positive size yields an empty array. With a cutoff of 4096, a
     * 4095-byte stream is read from the mini stream and a 4096-byte one from regular sectors.
     */
    fun stream(name: String): ByteArray? {
        val entry = directoryEntries.firstOrNull {
            it.type == DirectoryEntryType.STREAM && it.name.equals(name, ignoreCase = true)
        } ?: return null
        if (entry.startSector < 0 || entry.size <= 0L) return ByteArray(0)
        return if (entry.size < miniCutoffSize) {
            readMiniSectorChain(entry.startSector, entry.size)
        } else {
            readSectorChain(entry.startSector, entry.size)
        }
    }

    /**
     * The buffer holds ceil(expectedSize / sectorSize) sectors, at most the FAT length and at
     * least one: 1300 bytes in 512-byte sectors gives 1536, trimmed to 1300 on return. Each copy
     * fits because the buffer is a whole number of sectors. A short chain gives a shorter result,
     * and an unreadable sector gives null.
     */
    private fun readSectorChain(startSector: Int, expectedSize: Long): ByteArray? {
        if (startSector < 0) return null
        val out = ByteArray((((expectedSize + sectorSize - 1L) / sectorSize).coerceAtMost(fat.size.toLong()).toInt()).coerceAtLeast(1) * sectorSize)
        var outOffset = 0
        var sector = startSector
        val seen = HashSet<Int>()
        while (sector >= 0 && sector < fat.size && seen.add(sector) && outOffset < out.size) {
            val sectorData = sectorBytes(sector) ?: return null
            sectorData.copyInto(out, outOffset)
            outOffset += sectorData.size
            val next = fat[sector]
            if (next == END_OF_CHAIN) break
            sector = next
        }
        return out.copyOf(expectedSize.coerceAtMost(outOffset.toLong()).toInt())
    }

    /**
     * Works like readSectorChain, but with 64-byte mini sectors indexed into the root mini stream,
     * so mini sector 5 starts at offset 320. It returns null without a mini stream or when a
     * sector runs past it. An empty mini FAT returns an empty array.
     */
    private fun readMiniSectorChain(startSector: Int, expectedSize: Long): ByteArray? {
        val miniStream = rootMiniStream ?: return null
        if (startSector < 0) return null
        val out = ByteArray((((expectedSize + MINI_SECTOR_SIZE - 1L) / MINI_SECTOR_SIZE).coerceAtMost(miniFat.size.toLong()).toInt()).coerceAtLeast(1) * MINI_SECTOR_SIZE)
        var outOffset = 0
        var sector = startSector
        val seen = HashSet<Int>()
        while (sector >= 0 && sector < miniFat.size && seen.add(sector) && outOffset < out.size) {
            val sectorOffset = sector * MINI_SECTOR_SIZE
            if (sectorOffset < 0 || sectorOffset + MINI_SECTOR_SIZE > miniStream.size) return null
            miniStream.copyInto(out, outOffset, sectorOffset, sectorOffset + MINI_SECTOR_SIZE)
            outOffset += MINI_SECTOR_SIZE
            val next = miniFat[sector]
            if (next == END_OF_CHAIN) break
            sector = next
        }
        return out.copyOf(expectedSize.coerceAtMost(outOffset.toLong()).toInt())
    }

    private fun sectorBytes(sector: Int): ByteArray? {
        // The header fills the first sector, so sector n starts at (n + 1) * sectorSize: sector 2
        // of 512 bytes is at offset 1536, of 4096 bytes at 12288. An offset below the header
        // catches a negative sector or Int overflow.
        val offset = (sector + 1) * sectorSize
        if (offset < HEADER_SIZE || offset + sectorSize > bytes.size) return null
        return bytes.copyOfRange(offset, offset + sectorSize)
    }

    /**
     * Holds the fields of one directory record as read by readDirectoryEntries.
     */
    private data class DirectoryEntry(
        val name: String,
        val type: DirectoryEntryType,
        val startSector: Int,
        val size: Long,
    )

    private enum class DirectoryEntryType(val value: Int) {
        EMPTY(0),
        STORAGE(1),
        STREAM(2),
        ROOT(5),
        ;

        companion object {
            /**
             * Unknown type values map to EMPTY, so readDirectoryEntries skips those records.
             */
            fun from(value: Int): DirectoryEntryType =
                entries.firstOrNull { it.value == value } ?: EMPTY
        }
    }

    companion object {
        private const val HEADER_SIZE = 512
        private const val MINI_SECTOR_SIZE = 64

        /**
         * Returns null when the file is under 512 bytes or over maxBytes, when its signature
         * differs, or when the sector shift is not 9 or 12. It also returns null when no FAT
         * sector is listed or when the FAT or directory chain cannot be read. A non-positive mini
         * cutoff falls back to 4096.
         */
        fun open(file: File, maxBytes: Int): CompoundBinaryFile? {
            val fileSize = file.length()
            if (fileSize < HEADER_SIZE || fileSize > maxBytes) return null
            val bytes = file.readBytes()
            if (!bytes.copyOfRange(0, CfbfMagic.size).contentEquals(CfbfMagic)) return null
            val sectorShift = bytes.u16(30)
            val sectorSize = 1 shl sectorShift
            if (sectorSize !in setOf(512, 4096)) return null
            val fatSectorCount = bytes.i32(44)
            val firstDirectorySector = bytes.i32(48)
            val miniCutoffSize = bytes.i32(56).takeIf { it > 0 } ?: 4096
            val firstMiniFatSector = bytes.i32(60)
            val miniFatSectorCount = bytes.i32(64)
            val firstDifatSector = bytes.i32(68)
            val difatSectorCount = bytes.i32(72)
            val fatSectorIds = buildFatSectorIds(bytes, sectorSize, firstDifatSector, difatSectorCount, fatSectorCount)
            if (fatSectorIds.isEmpty()) return null
            val fat = readFat(bytes, sectorSize, fatSectorIds) ?: return null
            val directoryBytes = readRegularSectorChain(bytes, sectorSize, fat, firstDirectorySector) ?: return null
            val entries = readDirectoryEntries(directoryBytes, sectorSize)
            // The root entry's chain holds all mini sectors. It is cut to the root size because
            // the chain is read in whole sectors, and never padded past the chain.
            val rootMiniStream = entries.firstOrNull { it.type == DirectoryEntryType.ROOT }
                ?.takeIf { it.startSector >= 0 && it.size > 0L }
                ?.let { root ->
                    readRegularSectorChain(bytes, sectorSize, fat, root.startSector)?.let { it.copyOf(root.size.coerceAtMost(it.size.toLong()).toInt()) }
                }
            // The chain is cut to the declared mini FAT sector count before conversion, so one
            // 512-byte sector gives 128 entries; any failure leaves an empty mini FAT.
            val miniFat = if (firstMiniFatSector >= 0 && miniFatSectorCount > 0) {
                readRegularSectorChain(bytes, sectorSize, fat, firstMiniFatSector)
                    ?.let { it.copyOf((miniFatSectorCount.toLong() * sectorSize).coerceAtMost(it.size.toLong()).toInt()) }
                    ?.toIntArrayLe()
                    ?: intArrayOf()
            } else {
                intArrayOf()
            }
            return CompoundBinaryFile(
                bytes = bytes,
                sectorSize = sectorSize,
                fat = fat,
                miniFat = miniFat,
                miniCutoffSize = miniCutoffSize,
                directoryEntries = entries,
                rootMiniStream = rootMiniStream,
            )
        }

        /**
         * The 109 header entries start at offset 76 and end at 76 + 109 * 4 = 512, the header's
         * end. Each DIFAT sector then adds sectorSize / 4 - 1 ids, which is 127 for 512 bytes.
         * Negative ids are skipped and the list is cut to the header's FAT sector count, so a
         * negative count gives an empty list.
         */
        private fun buildFatSectorIds(
            bytes: ByteArray,
            sectorSize: Int,
            firstDifatSector: Int,
            difatSectorCount: Int,
            fatSectorCount: Int,
        ): List<Int> {
            val ids = ArrayList<Int>()
            for (index in 0 until HEADER_DIFAT_ENTRIES) {
                val id = bytes.i32(76 + index * 4)
                if (id >= 0) ids += id
            }
            var sector = firstDifatSector
            repeat(difatSectorCount.coerceAtLeast(0)) {
                // The sector is left unchanged here, so once one is negative or unreadable, the
                // remaining iterations add nothing.
                if (sector < 0) return@repeat
                val sectorData = sectorBytes(bytes, sectorSize, sector) ?: return@repeat
                // The last entry of a DIFAT sector links to the next DIFAT sector.
                for (index in 0 until (sectorSize / 4 - 1)) {
                    val id = sectorData.i32(index * 4)
                    if (id >= 0) ids += id
                }
                sector = sectorData.i32(sectorSize - 4)
            }
            return ids.take(fatSectorCount.coerceAtLeast(0))
        }

        /**
         * FAT sectors are joined in order, so entry n describes sector n; two 512-byte FAT sectors
         * give 256 entries. One unreadable FAT sector fails the whole table.
         */
        private fun readFat(bytes: ByteArray, sectorSize: Int, fatSectorIds: List<Int>): IntArray? {
            val entries = ArrayList<Int>(fatSectorIds.size * (sectorSize / 4))
            for (sectorId in fatSectorIds) {
                val sector = sectorBytes(bytes, sectorSize, sectorId) ?: return null
                for (offset in 0 until sector.size step 4) {
                    entries += sector.i32(offset)
                }
            }
            return entries.toIntArray()
        }

        /**
         * Unlike readSectorChain, no size is known in advance, so the whole chain is kept and the
         * result is always a multiple of sectorSize. It stops at END_OF_CHAIN, a repeat or an
         * out-of-range index, and returns null on an unreadable sector.
         */
        private fun readRegularSectorChain(bytes: ByteArray, sectorSize: Int, fat: IntArray, startSector: Int): ByteArray? {
            if (startSector < 0) return null
            val out = ArrayList<ByteArray>()
            var sector = startSector
            val seen = HashSet<Int>()
            while (sector >= 0 && sector < fat.size && seen.add(sector)) {
                val sectorData = sectorBytes(bytes, sectorSize, sector) ?: return null
                out += sectorData
                val next = fat[sector]
                if (next == END_OF_CHAIN) break
                sector = next
            }
            val merged = ByteArray(out.sumOf { it.size })
            var offset = 0
            out.forEach { sectorData ->
                sectorData.copyInto(merged, offset)
                offset += sectorData.size
            }
            return merged
        }

        /**
         * Records are 128 bytes each, so a 512-byte directory sector gives records at 0, 128, 256
         * and 384; a trailing partial record is ignored. Type, name length, start sector and size
         * come from offsets 66, 64, 116 and 120 within each record.
         */
        private fun readDirectoryEntries(bytes: ByteArray, sectorSize: Int): List<DirectoryEntry> {
            val entries = ArrayList<DirectoryEntry>()
            for (offset in 0..bytes.size - DIRECTORY_ENTRY_SIZE step DIRECTORY_ENTRY_SIZE) {
                val type = DirectoryEntryType.from(bytes[offset + 66].toInt() and 0xff)
                // Capping at 64 bytes keeps the name inside the record's name area; a record whose
                // length is below 2 has no name characters and is skipped.
                val nameLength = bytes.u16(offset + 64).coerceIn(0, 64)
                if (type == DirectoryEntryType.EMPTY || nameLength < 2) continue
                // The stored name length includes the UTF-16 terminator.
                val name = String(bytes.copyOfRange(offset, offset + nameLength - 2), Charset.forName("UTF-16LE"))
                entries += DirectoryEntry(
                    name = name,
                    type = type,
                    startSector = bytes.i32(offset + 116),
                    // Older writers of version 3 files (512-byte sectors) left the upper 32 bits
                    // of the size uninitialised, so only the lower 32 count there.
                    size = bytes.u64(offset + 120).let { if (sectorSize == 512) it and 0xFFFFFFFFL else it },
                )
            }
            return entries
        }

        /**
         * Same layout as the instance sectorBytes, with an explicit check for negative sectors.
         */
        private fun sectorBytes(bytes: ByteArray, sectorSize: Int, sector: Int): ByteArray? {
            val offset = (sector + 1) * sectorSize
            if (sector < 0 || offset < HEADER_SIZE || offset + sectorSize > bytes.size) return null
            return bytes.copyOfRange(offset, offset + sectorSize)
        }
    }
}
