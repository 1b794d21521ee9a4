package dev.taltania.fileloom.office.legacy

import dev.taltania.fileloom.office.OfficeLiteLimits
import dev.taltania.fileloom.office.xlsx.XlsxCellFormat
import dev.taltania.fileloom.office.xlsx.XlsxRange
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import kotlin.math.roundToLong

/**
 * Parses legacy BIFF workbook structures. Every (start, end) pair is a byte range with end
 * exclusive, and a field that does not fit its range yields null or an empty result.
 */
object LegacyOfficeParser {
    private fun parseBiffDrawingGroupImages(
        payloads: List<ByteArray>,
        limits: OfficeLiteLimits,
    ): List<BiffImagePart> {
        if (payloads.isEmpty()) return emptyList()
        val images = ArrayList<BiffImagePart>()
        var totalImageBytes = 0
        payloads.forEach { payload ->
            scanBiffEscherRecords(payload, 0, payload.size) { _, recordType, payloadStart, payloadEnd ->
                // Only BSE records carry the workbook's embedded pictures.
                if (recordType != 0xF007) return@scanBiffEscherRecords
                val image = parseBiffBseImage(payload, payloadStart, payloadEnd)
                // The budget is checked per image, so an image that would exceed it is skipped
                // whole and a later, smaller image can still be kept.
                if (image != null && totalImageBytes + image.data.size <= limits.maxTotalImageBytes) {
                    totalImageBytes += image.data.size
                    images.add(image)
                }
            }
        }
        return images
    }

    private fun parseBiffBseImage(bytes: ByteArray, start: Int, end: Int): BiffImagePart? {
        // A fixed 36-byte header comes before the nested records. A shorter payload yields null.
        var offset = start + 36
        if (offset > end) return null
        while (offset + 8 <= end) {
            val options = u16(bytes, offset)
            val recordType = u16(bytes, offset + 2)
            val payloadSize = i32(bytes, offset + 4)
            // A negative size or an end that wraps past Int.MAX_VALUE (payloadEnd < payloadStart)
            // stops the walk instead of reading out of range.
            if (payloadSize < 0) return null
            val payloadStart = offset + 8
            val payloadEnd = payloadStart + payloadSize
            if (payloadEnd < payloadStart || payloadEnd > end) return null
            // The first JPEG or PNG blip found, at this level or one level down, is the result.
            parseBiffBlipImage(bytes, recordType, payloadStart, payloadEnd)?.let { return it }
            // A low nibble of 0xF marks a container, so its children are searched too, keeping
            // only the first blip.
            if (options and 0x000F == 0x000F) {
                var nestedImage: BiffImagePart? = null
                scanBiffEscherRecords(bytes, payloadStart, payloadEnd) { _, childRecordId, childStart, childEnd ->
                    if (nestedImage == null) {
                        nestedImage = parseBiffBlipImage(bytes, childRecordId, childStart, childEnd)
                    }
                }
                nestedImage?.let { return it }
            }
            offset = payloadEnd
        }
        return null
    }

    private fun parseBiffBlipImage(
        bytes: ByteArray,
        recordType: Int,
        start: Int,
        end: Int,
    ): BiffImagePart? {
        val type = when (recordType) {
            0xF01D -> "image/jpeg"
            0xF01E -> "image/png"
            else -> return null
        }
        // The first 17 bytes of the blip payload are skipped. A payload with no bytes left after
        // them yields null.
        val dataStart = start + 17
        if (dataStart >= end) return null
        return BiffImagePart(bytes.copyOfRange(dataStart, end), type)
    }

    private fun parseBiffWorksheetDrawings(
        drawingPayloads: List<ByteArray>,
        workbookImages: List<BiffImagePart>,
    ): BiffWorksheetDrawings {
        if (drawingPayloads.isEmpty()) return BiffWorksheetDrawings(emptyList(), emptyList())
        val images = ArrayList<BiffImagePart>()
        val shapes = ArrayList<BiffShapeImageRef>()
        drawingPayloads.forEach { payload ->
            scanBiffEscherRecords(payload, 0, payload.size) { _, recordType, payloadStart, payloadEnd ->
                // Each shape container holds its own properties and anchor.
                if (recordType != 0xF004) return@scanBiffEscherRecords
                val ref = parseBiffShapeImageRef(payload, payloadStart, payloadEnd)
                // The stored index is 1-based. Shapes with no index or an index past the workbook
                // list are dropped, so images and shapes stay parallel, entry for entry.
                val index = (ref.blipIndex ?: return@scanBiffEscherRecords) - 1
                val image = workbookImages.getOrNull(index) ?: return@scanBiffEscherRecords
                images.add(image)
                shapes.add(ref)
            }
        }
        return BiffWorksheetDrawings(images, shapes)
    }

    private fun parseBiffShapeImageRef(
        bytes: ByteArray,
        start: Int,
        end: Int,
    ): BiffShapeImageRef {
        var blipIndex: Int? = null
        var anchor: BiffClientAnchor? = null
        scanBiffEscherRecords(bytes, start, end) { options, recordType, payloadStart, payloadEnd ->
            when (recordType) {
                0xF00B -> {
                    // Only the first qualifying property is used. Later property records cannot
                    // replace it.
                    if (blipIndex == null) {
                        blipIndex = parseBiffBlipDisplayProperty(bytes, options, payloadStart, payloadEnd)
                    }
                }
                // A later anchor record replaces an earlier one, and a short anchor resets the
                // result to null.
                0xF010 -> anchor = parseBiffClientAnchor(bytes, payloadStart, payloadEnd)
            }
        }
        return BiffShapeImageRef(blipIndex, anchor)
    }

    private fun parseBiffBlipDisplayProperty(
        bytes: ByteArray,
        options: Int,
        start: Int,
        end: Int,
    ): Int? {
        // The property count is options >> 4, capped by the number of whole 6-byte entries. For
        // example, options 0x0033 with a 20-byte payload reads 3 entries.
        val count = (options ushr 4).coerceAtMost((end - start) / 6)
        var offset = start
        repeat(count) {
            val propertyId = u16(bytes, offset)
            val value = i32(bytes, offset + 2)
            // Only the low 14 bits of the id are compared, and a zero or negative value is
            // ignored.
            if (propertyId and 0x3FFF == 0x0104 && value > 0) return value
            offset += 6
        }
        return null
    }

    private fun parseBiffClientAnchor(bytes: ByteArray, start: Int, end: Int): BiffClientAnchor? {
        // Eight u16 fields starting at start + 2. The first two bytes are not read.
        if (start + 18 > end) return null
        return BiffClientAnchor(
            u16(bytes, start + 2),
            u16(bytes, start + 4),
            u16(bytes, start + 6),
            u16(bytes, start + 8),
            u16(bytes, start + 10),
            u16(bytes, start + 12),
            u16(bytes, start + 14),
            u16(bytes, start + 16),
        )
    }

    /**
     * Example: offset 512 gives 512/1024 * 64 * 9525 = 304800 EMU. Negative offsets count as 0.
     */
    private fun biffColumnOffsetEmu(offset: Int): Long =
        ((offset.coerceAtLeast(0).toFloat() / 1024f) * 64f * 9525f).roundToLong()

    /**
     * Example: offset 128 gives 128/256 * 20 * 9525 = 95250 EMU.
     */
    private fun biffRowOffsetEmu(offset: Int): Long =
        ((offset.coerceAtLeast(0).toFloat() / 256f) * 20f * 9525f).roundToLong()

    private fun scanBiffEscherRecords(
        bytes: ByteArray,
        start: Int,
        end: Int,
        depth: Int = 0,
        visit: (options: Int, recordType: Int, payloadStart: Int, payloadEnd: Int) -> Unit,
    ) {
        // The depth cap bounds recursion on deeply nested containers.
        if (depth > 16) return
        var offset = start
        // Record header: options (2), record id (2), payload size (4).
        while (offset + 8 <= end) {
            val options = u16(bytes, offset)
            val recordType = u16(bytes, offset + 2)
            val payloadSize = i32(bytes, offset + 4)
            if (payloadSize < 0) return
            val payloadStart = offset + 8
            val payloadEnd = payloadStart + payloadSize
            if (payloadEnd < payloadStart || payloadEnd > end) return
            // Pre-order traversal: a container is visited before its children.
            visit(options, recordType, payloadStart, payloadEnd)
            if (options and 0x000F == 0x000F) {
                scanBiffEscherRecords(bytes, payloadStart, payloadEnd, depth + 1, visit)
            }
            offset = payloadEnd
        }
    }

    private fun parseBiffDimension(bytes: ByteArray, start: Int, end: Int): XlsxRange? {
        val values = when {
            // With 14 or more bytes, rows are 32-bit and columns 16-bit. With 10 to 13 bytes, all
            // four fields are 16-bit.
            end - start >= 14 -> listOf(i32(bytes, start), i32(bytes, start + 4), u16(bytes, start + 8), u16(bytes, start + 10))
            end - start >= 10 -> listOf(u16(bytes, start), u16(bytes, start + 2), u16(bytes, start + 4), u16(bytes, start + 6))
            else -> return null
        }
        val firstRow = values[0]
        val lastRowExclusive = values[1]
        val firstColumn = values[2]
        val lastColumnExclusive = values[3]
        if (lastRowExclusive <= firstRow || lastColumnExclusive <= firstColumn) return null
        // Converts zero-based bounds with exclusive ends to 1-based inclusive ones. For example,
        // rows 0 to 10 become 1 to 10.
        val range = XlsxRange(
            firstRow = firstRow + 1,
            firstColumn = firstColumn + 1,
            lastRow = lastRowExclusive,
            lastColumn = lastColumnExclusive,
        )
        // A range covering the whole 65536 x 256 grid is reported as null.
        return range.takeUnless { isFullBiffWorksheetDimension(it) }
    }

    private fun isFullBiffWorksheetDimension(range: XlsxRange): Boolean =
        range.firstRow == 1 && range.firstColumn == 1 && range.lastRow == 65536 && range.lastColumn == 256

    private fun hasRemainingBiffCellRecord(bytes: ByteArray, start: Int, end: Int): Boolean {
        var offset = start
        // Records here use a 2-byte type and a 2-byte length. A truncated record, or reaching
        // 0x000A first, yields false.
        while (offset + 4 <= end) {
            val recordType = u16(bytes, offset)
            val payloadSize = u16(bytes, offset + 2)
            val payloadStart = offset + 4
            val payloadEnd = payloadStart + payloadSize
            if (payloadEnd > end) return false
            when {
                recordType == 0x000A -> return false
                recordType.isBiffCellRecord() -> return true
            }
            offset = payloadEnd
        }
        return false
    }

    private fun Int.isBiffCellRecord(): Boolean = when (this) {
        0x0002, 0x0003, 0x0004, 0x0005, 0x0006, 0x00BD, 0x00BE, 0x00D6, 0x00FD, 0x0201, 0x0203, 0x0204, 0x0205, 0x027E -> true
        else -> false
    }

    private fun parseBiffRowHeight(bytes: ByteArray, start: Int, end: Int): Pair<Int, Float>? {
        if (start + 8 > end) return null
        val row = u16(bytes, start)
        val heightOptions = u16(bytes, start + 6)
        // The low 15 bits hold twips. For example, 300 twips / 20 = 15 points.
        val twips = heightOptions and 0x7FFF
        if (twips <= 0) return null
        return row to twips / 20f
    }

    private fun parseBiffRowStyle(
        bytes: ByteArray,
        start: Int,
        end: Int,
        styles: BiffWorkbookStyles,
    ): Pair<Int, XlsxCellFormat>? {
        if (start + 16 > end) return null
        val options = u16(bytes, start + 12)
        // Without flag 0x0080 the row carries no format.
        if (options and 0x0080 == 0) return null
        val format = styles.cellFormatForXf(u16(bytes, start + 14)) ?: return null
        val row = u16(bytes, start)
        return row to format
    }

    private fun parseBiffDefaultRowHeight(bytes: ByteArray, start: Int, end: Int): Float? {
        if (start + 4 > end) return null
        val twips = u16(bytes, start + 2)
        if (twips <= 0) return null
        return twips / 20f
    }

    private fun parseBiffHiddenRow(bytes: ByteArray, start: Int, end: Int): Int? {
        if (start + 14 > end) return null
        val row = u16(bytes, start)
        val options = u16(bytes, start + 12)
        return row.takeIf { options and 0x0020 != 0 }
    }

    private fun parseBiffHiddenColumns(bytes: ByteArray, start: Int, end: Int): IntRange? {
        if (start + 10 > end) return null
        val firstColumn = u16(bytes, start)
        val lastColumn = u16(bytes, start + 2)
        if (lastColumn < firstColumn) return null
        val options = u16(bytes, start + 8)
        return (firstColumn..lastColumn).takeIf { options and 0x0001 != 0 }
    }

    private fun parseBiffColumnWidths(bytes: ByteArray, start: Int, end: Int): Map<Int, Double> {
        if (start + 6 > end) return emptyMap()
        val firstColumn = u16(bytes, start)
        val lastColumn = u16(bytes, start + 2)
        if (lastColumn < firstColumn) return emptyMap()
        val widthChars = u16(bytes, start + 4) / 256.0
        // Keys are 1-based columns. For example, a raw width of 2560 / 256 gives 10.0 characters.
        return (firstColumn..lastColumn).associate { column -> (column + 1) to widthChars }
    }

    private fun parseBiffColumnStyles(
        bytes: ByteArray,
        start: Int,
        end: Int,
        styles: BiffWorkbookStyles,
    ): Map<Int, XlsxCellFormat> {
        if (start + 8 > end) return emptyMap()
        val firstColumn = u16(bytes, start)
        val lastColumn = u16(bytes, start + 2)
        if (lastColumn < firstColumn) return emptyMap()
        val format = styles.cellFormatForXf(u16(bytes, start + 6)) ?: return emptyMap()
        return (firstColumn..lastColumn).associate { column -> (column + 1) to format }
    }

    private fun parseBiffDefaultColumnWidth(bytes: ByteArray, start: Int, end: Int): Double? {
        if (start + 2 > end) return null
        val width = u16(bytes, start)
        // A zero width yields null.
        return width.takeIf { it > 0 }?.toDouble()
    }

    private fun parseBiffMergedRanges(bytes: ByteArray, start: Int, end: Int): List<XlsxRange> {
        if (start + 2 > end) return emptyList()
        val declaredCount = u16(bytes, start)
        // The declared count is capped by the number of whole 8-byte entries present.
        val availableCount = (end - start - 2) / 8
        val count = minOf(declaredCount, availableCount)
        if (count <= 0) return emptyList()
        val ranges = ArrayList<XlsxRange>()
        repeat(count) { index ->
            val offset = start + 2 + index * 8
            val firstRow = u16(bytes, offset) + 1
            val lastRow = u16(bytes, offset + 2) + 1
            val firstColumn = u16(bytes, offset + 4) + 1
            val lastColumn = u16(bytes, offset + 6) + 1
            // Inverted ranges and ranges spanning a full row or column axis are dropped.
            if (lastRow >= firstRow && lastColumn >= firstColumn && !isFullAxisBiffMergedRange(firstRow, lastRow, firstColumn, lastColumn)) {
                ranges.add(XlsxRange(firstRow, firstColumn, lastRow, lastColumn))
            }
        }
        return ranges
    }

    private fun isFullAxisBiffMergedRange(firstRow: Int, lastRow: Int, firstColumn: Int, lastColumn: Int): Boolean =
        (firstRow == 1 && lastRow == 65536) || (firstColumn == 1 && lastColumn == 256)

    private fun parseBiffSst(
        payloads: List<ByteArray>,
        byteStringCharset: Charset,
        limits: OfficeLiteLimits,
    ): List<String> {
        val cursor = BiffPayloadCursor(payloads, byteStringCharset)
        // The first i32 is read only to advance the cursor. The second, clamped to at least 0, is
        // the unique count.
        cursor.readI32() ?: return emptyList()
        val uniqueCount = (cursor.readI32() ?: return emptyList()).coerceAtLeast(0)
        // Capacity is capped so a large declared count cannot force a huge allocation.
        val values = ArrayList<String>(uniqueCount.coerceAtMost(limits.maxSharedStrings))
        while (!cursor.isAtEnd() && values.size < uniqueCount && values.size < limits.maxSharedStrings) {
            // A string that fails to read ends the loop, and the strings read so far are returned.
            cursor.readBiffString()?.let(values::add) ?: break
        }
        return values
    }

    private fun collectBiffContinuedPayloads(
        bytes: ByteArray,
        payloadStart: Int,
        payloadEnd: Int,
        scanEnd: Int,
    ): BiffContinuedPayloads {
        val payloads = ArrayList<ByteArray>()
        payloads.add(bytes.copyOfRange(payloadStart, payloadEnd))
        var nextOffset = payloadEnd
        // Consumes consecutive 0x003C records. nextOffset ends up after the last one consumed, so
        // the caller can resume there, and a truncated one ends collection.
        while (nextOffset + 4 <= scanEnd && u16(bytes, nextOffset) == 0x003C) {
            val continueLength = u16(bytes, nextOffset + 2)
            val continueStart = nextOffset + 4
            val continueEnd = continueStart + continueLength
            if (continueEnd > scanEnd) break
            payloads.add(bytes.copyOfRange(continueStart, continueEnd))
            nextOffset = continueEnd
        }
        return BiffContinuedPayloads(payloads, nextOffset)
    }

    private fun parseBiffString(
        payloads: List<ByteArray>,
        byteStringCharset: Charset = StandardCharsets.ISO_8859_1,
    ): String? = BiffPayloadCursor(payloads, byteStringCharset).readBiffString()

    private fun parseBiffLabelString(payloads: List<ByteArray>, byteStringCharset: Charset): String? {
        // The structured string form is tried first, with the plain byte-string layout as
        // fallback.
        return parseBiffString(payloads, byteStringCharset) ?: parseBiffByteString(payloads, byteStringCharset)
    }

    private fun parseBiffByteString(payloads: List<ByteArray>, byteStringCharset: Charset): String? {
        val payload = payloads.firstOrNull() ?: return null
        if (payload.size < 2) return null
        // The u16 count prefix gives the byte count. The text may span continuation payloads, and
        // bytes beyond the count are ignored.
        val charCount = u16(payload, 0)
        val textBytes = ByteArrayOutputStream(charCount)
        var remainingChars = charCount

        fun appendPayloadText(bytes: ByteArray, start: Int) {
            val count = remainingChars.coerceAtMost((bytes.size - start).coerceAtLeast(0))
            if (count <= 0) return
            textBytes.write(bytes, start, count)
            remainingChars -= count
        }

        appendPayloadText(payload, 2)
        payloads.drop(1).forEach { continuation ->
            appendPayloadText(continuation, 0)
        }
        // Fewer bytes than declared yields null rather than truncated text.
        if (remainingChars > 0) return null
        return textBytes.toByteArray().toString(byteStringCharset)
    }
}
