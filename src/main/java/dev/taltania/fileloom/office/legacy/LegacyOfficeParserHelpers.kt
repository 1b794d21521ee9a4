/*
 * Holds the shared limits, record type codes and unit constants for the legacy Office parsers,
 * along with text charsets, text-cleaning regexes and little-endian byte readers. Each reader
 * checks bounds first. When the requested bytes run past the end of the array, it returns a
 * fallback (0 or -1, or true for the formula check) instead of throwing.
 */
package dev.taltania.fileloom.office.legacy

import java.nio.charset.Charset

internal const val DEFAULT_SLIDE_WIDTH_EMU = 9_144_000L
internal const val DEFAULT_SLIDE_HEIGHT_EMU = 5_143_500L
internal const val MAX_LEGACY_PREVIEW_LINES = 2_000
internal const val MAX_LEGACY_PREVIEW_CHARS = 500_000
const val MAX_BIFF_SHEETS = 1_024
internal const val MAX_BIFF8_ROWS = 65_536
internal const val MAX_BIFF8_COLUMNS = 256
internal const val WORD_FIB_SHORTS_OFFSET = 32
internal const val WORD_FIB_FIELD_CLX = 0x21
internal const val WORD_TABLE_STREAM_FLAG = 0x0200
const val PPT_MAX_RECORD_DEPTH = 24
private const val PPT_MASTER_UNIT_TO_EMU = 1_270L
internal const val LEGACY_WORD_TABLE_CELL_SEPARATOR = '\uE000'

const val BIFF_RECORD_CONTINUE = 0x003C
internal const val BIFF_RECORD_MSODRAWINGGROUP = 0x00EB
internal const val BIFF_RECORD_MSODRAWING = 0x00EC
internal const val ESCHER_CONTAINER_VERSION = 0x0F
internal const val ESCHER_RECORD_SP_CONTAINER = 0xF004
internal const val ESCHER_RECORD_BSE = 0xF007
internal const val ESCHER_RECORD_OPT = 0xF00B
internal const val ESCHER_RECORD_CLIENT_ANCHOR = 0xF010
internal const val ESCHER_RECORD_BLIP_JPEG = 0xF01D
internal const val ESCHER_RECORD_BLIP_PNG = 0xF01E
internal const val ESCHER_PROPERTY_BLIP_TO_DISPLAY = 0x0104
internal const val ESCHER_BSE_EMBEDDED_BLIP_OFFSET = 0x24
internal const val ESCHER_BITMAP_BLIP_HEADER_BYTES = 17
internal const val ESCHER_MAX_RECORD_DEPTH = 16
internal const val BIFF_CLIENT_ANCHOR_SIZE = 18
internal const val BIFF_ANCHOR_COLUMN_UNITS = 1024f
internal const val BIFF_ANCHOR_ROW_UNITS = 256f
internal const val BIFF_ANCHOR_DEFAULT_COLUMN_DP = 64f
internal const val BIFF_ANCHOR_DEFAULT_ROW_DP = 20f
/**
 * Converting dp to EMU multiplies by this value, so the 64 dp default column width becomes 609,600
 * EMU.
 */
internal const val EMU_PER_DP = 9_525f

internal val legacyCompressedTextCharset: Charset = Charset.forName("windows-1252")
/**
 * Windows-1252 comes first in the list. Names the JVM does not support are dropped through
 * runCatching, and distinctBy removes the later duplicate of windows-1252.
 */
internal val legacyByteTextCharsets: List<Charset> =
    listOf("x-windows-949", "windows-31j", "GBK", "Big5", "windows-1251", "windows-1250", "windows-1252")
        .mapNotNull { runCatching { Charset.forName(it) }.getOrNull() }
        .let { listOf(legacyCompressedTextCharset) + it }
        .distinctBy { it.name() }

internal val printableAscii = Regex("[\\x20-\\x7E\\t]{4,}")
/**
 * Matches runs of space, vertical tab or form feed, but never tab.
 */
internal val horizontalWhitespaceExceptTabs = Regex("[ \\u000B\\f]+")

/**
 * Also returns true when fewer than eight bytes remain from offset, so a short record counts as a
 * special result.
 */
internal fun ByteArray.isBiffFormulaSpecialResult(offset: Int): Boolean {
    if (offset + 8 > size) return true
    return this[offset + 6].toInt() and 0xFF == 0xFF &&
        this[offset + 7].toInt() and 0xFF == 0xFF
}

internal fun ByteArray.biffFormulaSpecialResultType(offset: Int): Int =
    if (offset < size) this[offset].toInt() and 0xFF else -1

internal fun ByteArray.biffFormulaSpecialResultValue(offset: Int): Int =
    if (offset + 2 < size) this[offset + 2].toInt() and 0xFF else 0

/**
 * Bytes 34 12 give 0x1234, and the result is zero when fewer than two bytes remain.
 */
internal fun ByteArray.u16(offset: Int): Int {
    if (offset + 2 > size) return 0
    return (this[offset].toInt() and 0xFF) or ((this[offset + 1].toInt() and 0xFF) shl 8)
}

/**
 * The top byte is not masked, so it sign-extends and bytes FF FF FF FF give -1.
 */
internal fun ByteArray.i32(offset: Int): Int {
    if (offset + 4 > size) return 0
    return (this[offset].toInt() and 0xFF) or
        ((this[offset + 1].toInt() and 0xFF) shl 8) or
        ((this[offset + 2].toInt() and 0xFF) shl 16) or
        (this[offset + 3].toInt() shl 24)
}

// Little-endian 64-bit read; returns 0 when fewer than 8 bytes remain.
internal fun ByteArray.i64(offset: Int): Long {
    if (offset + 8 > size) return 0L
    var value = 0L
    for (shift in 0 until 64 step 8) {
        // Masking before the shift prevents sign extension, and shift 8 reads byte offset+1 into
        // bits 8 to 15.
        value = value or ((this[offset + shift / 8].toLong() and 0xFF) shl shift)
    }
    return value
}
