package dev.taltania.fileloom.office.legacy

import dev.taltania.fileloom.office.OfficeLiteLimits
import dev.taltania.fileloom.office.xlsx.XlsxAlignment
import dev.taltania.fileloom.office.xlsx.XlsxSheet
import dev.taltania.fileloom.office.xlsx.XlsxVerticalAlignment
import java.nio.charset.Charset
import java.util.Locale

object LegacyOfficeParser {
    private fun parseBiffWorkbookSheets(
        bytes: ByteArray,
        limits: OfficeLiteLimits,
    ): List<XlsxSheet> {
        val sstPayloads = mutableListOf<ByteArray>()
        val boundSheetPayloads = mutableListOf<ByteArray>()
        val formatPayloads = mutableListOf<ByteArray>()
        val drawingGroupPayloads = mutableListOf<ByteArray>()
        val fontStyles = mutableListOf<BiffFontStyle>()
        val xfStyles = mutableListOf<BiffXfStyle>()
        val paletteColors = mutableMapOf<Int, String>()
        var byteStringCharset = legacyCompressedTextCharset
        var dateMode1904 = false
        var offset = 0
        var collectingSst = false
        while (offset + 4 <= bytes.size) {
            val recordId = u16(bytes, offset)
            val recordLength = u16(bytes, offset + 2)
            val payloadStart = offset + 4
            val payloadEnd = payloadStart + recordLength
            // A record whose stated length runs past the buffer ends the scan. Records already
            // read are still used.
            if (payloadEnd > bytes.size) break

            // Drawing group data may continue across following records.
            if (recordId == 0x00EB) {
                // This branch returns to the loop head with the offset the continuation collector
                // gives, skipping the usual advance to payloadEnd.
                collectingSst = false
                val drawingPayloads = collectBiffContinuedPayloads(bytes, payloadStart, payloadEnd, bytes.size)
                drawingGroupPayloads += drawingPayloads.payloads
                offset = drawingPayloads.nextOffset
                continue
            }

            when (recordId) {
                0x00FC -> {
                    // Only the first SST record is kept. A second one is ignored and does not
                    // restart collection.
                    if (sstPayloads.isEmpty()) {
                        sstPayloads += bytes.copyOfRange(payloadStart, payloadEnd)
                        collectingSst = true
                    }
                }

                // Continuation records count as SST data only while nothing else has come between
                // them and the SST. Every other branch clears the flag.
                0x003C -> {
                    if (collectingSst) {
                        sstPayloads += bytes.copyOfRange(payloadStart, payloadEnd)
                    }
                }

                0x0085 -> {
                    collectingSst = false
                    boundSheetPayloads += bytes.copyOfRange(payloadStart, payloadEnd)
                }

                0x0022 -> {
                    collectingSst = false
                    parseBiffDateMode1904(bytes, payloadStart, payloadEnd)?.let { dateMode1904 = it }
                }

                0x0031 -> {
                    collectingSst = false
                    parseBiffFontStyle(bytes, payloadStart, payloadEnd)?.let { fontStyles += it }
                }

                0x0042 -> {
                    collectingSst = false
                    parseBiffCodePageCharset(bytes, payloadStart, payloadEnd)?.let { byteStringCharset = it }
                }

                0x0092 -> {
                    collectingSst = false
                    // A later palette record overwrites entries with the same index.
                    paletteColors.putAll(parseBiffPaletteColors(bytes, payloadStart, payloadEnd))
                }

                0x00E0 -> {
                    collectingSst = false
                    parseBiffXfStyle(bytes, payloadStart, payloadEnd)?.let { xfStyles += it }
                }

                0x041E -> {
                    collectingSst = false
                    formatPayloads += bytes.copyOfRange(payloadStart, payloadEnd)
                }

                else -> {
                    collectingSst = false
                }
            }
            offset = payloadEnd
        }

        // Bound sheets, formats and shared strings are decoded after the scan, so a code page
        // record anywhere in the stream applies to them regardless of record order.
        val sheetRefs = boundSheetPayloads.mapNotNull { payload ->
            parseBoundSheet(payload, 0, payload.size, byteStringCharset)
        }
        val customFormats = mutableMapOf<Int, String>()
        formatPayloads.forEach { payload ->
            parseBiffFormat(payload, 0, payload.size, byteStringCharset)?.let { (index, format) ->
                customFormats[index] = format
            }
        }
        val sharedStrings = parseBiffSst(sstPayloads, byteStringCharset, limits)
        val styles = BiffWorkbookStyles(
            customFormats,
            fontStyles,
            xfStyles,
            paletteColors,
        )
        val workbookImages = parseBiffDrawingGroupImages(drawingGroupPayloads, limits)
        // The whole-stream fallback runs only when no bound sheet parsed at all. If every sheet is
        // hidden or not a worksheet, the result is an empty list.
        if (sheetRefs.isNotEmpty()) {
            // Sheet bounds come from all in-range bound sheets sorted by stream offset, capped at
            // 1024. Hidden and non-worksheet entries are dropped only afterwards, so they still
            // mark where the previous sheet ends.
            val visibleSheetRefs = sheetRefs
                .filter { it.offset in bytes.indices }
                .sortedBy { it.offset }
                .take(1024)
                .filter { it.isWorksheet && !it.hidden }
            return visibleSheetRefs.mapIndexed { index, sheetRef ->
                val sortedRefs = sheetRefs
                    .filter { it.offset in bytes.indices }
                    .sortedBy { it.offset }
                    .take(1024)
                val sheetIndex = sortedRefs.indexOf(sheetRef)
                // A sheet's scan stops at the next sheet's offset in that sorted order, so it
                // never reads into the following substream. The last sheet runs to the end of the
                // bytes.
                val nextOffset = sortedRefs.getOrNull(sheetIndex + 1)?.offset ?: bytes.size
                val preview = parseBiffWorksheetPreview(
                    bytes,
                    sheetRef.offset,
                    nextOffset.coerceAtMost(bytes.size),
                    sharedStrings,
                    styles,
                    byteStringCharset,
                    dateMode1904,
                    workbookImages,
                    limits,
                )
                // Blank names become "Sheet1", "Sheet2", … numbered by position among the visible
                // sheets.
                XlsxSheet(
                    sheetRef.name.ifBlank { "Sheet${index + 1}" },
                    preview.rows,
                    preview.columnWidths,
                    preview.columnStyles,
                    preview.mergedRanges,
                    preview.images,
                    preview.shapes,
                    preview.dimension,
                    preview.defaultColumnWidthChars,
                    preview.defaultRowHeightPoints,
                    preview.truncated,
                )
            }
        }

        // Without usable sheet entries, the whole stream is read as one sheet. An empty list is
        // returned if it yields no rows, images or shapes.
        val fallback = parseBiffWorksheetPreview(
            bytes,
            0,
            bytes.size,
            sharedStrings,
            styles,
            byteStringCharset,
            dateMode1904,
            workbookImages,
            limits,
        )
        return if (fallback.rows.isNotEmpty() || fallback.images.isNotEmpty() || fallback.shapes.isNotEmpty()) {
            listOf(
                XlsxSheet(
                    "Sheet1",
                    fallback.rows,
                    fallback.columnWidths,
                    fallback.columnStyles,
                    fallback.mergedRanges,
                    fallback.images,
                    fallback.shapes,
                    fallback.dimension,
                    fallback.defaultColumnWidthChars,
                    fallback.defaultRowHeightPoints,
                    fallback.truncated,
                )
            )
        } else {
            emptyList()
        }
    }

    private fun parseBoundSheet(
        bytes: ByteArray,
        start: Int,
        end: Int,
        byteStringCharset: Charset,
    ): BiffSheetRef? {
        // The fixed part is an offset (4 bytes), a visibility byte, a type byte, the name length
        // in characters and an option byte. Bit 0 of the option byte selects UTF-16LE, so 5
        // characters take 10 bytes.
        if (start + 8 > end) return null
        val sheetOffset = i32(bytes, start)
        val visibilityFlags = bytes[start + 4].toInt() and 0xFF
        val sheetType = bytes[start + 5].toInt() and 0xFF
        val nameLength = bytes[start + 6].toInt() and 0xFF
        val optionFlags = bytes[start + 7].toInt() and 0xFF
        val isUtf16 = (optionFlags and 0x01) != 0
        val nameStart = start + 8
        val nameByteLength = nameLength * if (isUtf16) 2 else 1
        if (nameStart + nameByteLength > end) return null
        val name = if (isUtf16) {
            bytes.copyOfRange(nameStart, nameStart + nameByteLength).toString(Charsets.UTF_16LE)
        } else {
            bytes.copyOfRange(nameStart, nameStart + nameByteLength).toString(byteStringCharset)
        }
        // Any nonzero value in the two low visibility bits counts as hidden. Only type 0 is a
        // worksheet.
        return BiffSheetRef(
            name = name,
            offset = sheetOffset,
            hidden = (visibilityFlags and 0x03) != 0,
            isWorksheet = sheetType == 0x00,
        )
    }

    private fun parseBiffFormat(
        bytes: ByteArray,
        start: Int,
        end: Int,
        byteStringCharset: Charset,
    ): Pair<Int, String>? {
        // Needs the 2-byte index plus at least 3 bytes of string header.
        if (start + 5 > end) return null
        val formatIndex = u16(bytes, start)
        val format = parseBiffString(bytes, start + 2, end, byteStringCharset)?.text ?: return null
        return formatIndex to format
    }

    private fun parseBiffXfStyle(bytes: ByteArray, start: Int, end: Int): BiffXfStyle? {
        if (start + 4 > end) return null
        // Option byte: bits 0-2 horizontal alignment, bit 3 the boolean field, bits 4-6 vertical
        // alignment. It is 0 when the record is too short.
        val additionalOptions = if (start + 7 <= end) bytes[start + 6].toInt() and 0xFF else 0
        return BiffXfStyle(
            u16(bytes, start),
            u16(bytes, start + 2),
            biffHorizontalAlignment(additionalOptions and 0x07),
            biffVerticalAlignment(additionalOptions ushr 4 and 0x07),
            if (start + 20 <= end) {
                biffXfFillForegroundIndex(
                    additionalPaletteOptions = i32(bytes, start + 14),
                    fillPaletteOptions = u16(bytes, start + 18),
                )
            } else {
                null
            },
            (additionalOptions and 0x08) != 0,
            if (start + 18 <= end) {
                parseBiffXfBorders(
                    borderLineOptions = i32(bytes, start + 10),
                    borderPaletteOptions = i32(bytes, start + 14),
                )
            } else {
                BiffCellBorderIndexes()
            },
        )
    }

    private fun parseBiffXfBorders(
        borderLineOptions: Int,
        borderPaletteOptions: Int,
    ): BiffCellBorderIndexes {
        // Four 4-bit line styles, low to high. The first two colors are 7-bit fields at bits 16
        // and 23, and the last two come from the palette word at bits 0 and 7.
        return BiffCellBorderIndexes(
            biffBorderColorIndex(borderLineOptions and 0x0F, borderLineOptions ushr 16 and 0x7F),
            biffBorderColorIndex(borderLineOptions ushr 4 and 0x0F, borderLineOptions ushr 23 and 0x7F),
            biffBorderColorIndex(borderLineOptions ushr 8 and 0x0F, borderPaletteOptions and 0x7F),
            biffBorderColorIndex(borderLineOptions ushr 12 and 0x0F, borderPaletteOptions ushr 7 and 0x7F),
        )
    }

    private fun biffBorderColorIndex(style: Int, colorIndex: Int): Int? {
        // A side with line style 0 has no border, so its color is dropped.
        return if (style > 0) colorIndex else null
    }

    private fun biffHorizontalAlignment(value: Int): XlsxAlignment {
        return when (value) {
            1 -> XlsxAlignment.START
            // Value 6 is also shown centered.
            2, 6 -> XlsxAlignment.CENTER
            3 -> XlsxAlignment.END
            else -> XlsxAlignment.GENERAL
        }
    }

    private fun biffVerticalAlignment(value: Int): XlsxVerticalAlignment {
        return when (value) {
            0 -> XlsxVerticalAlignment.TOP
            // Value 2 and any unknown value fall to bottom.
            1, 3, 4 -> XlsxVerticalAlignment.CENTER
            else -> XlsxVerticalAlignment.BOTTOM
        }
    }

    private fun parseBiffFontStyle(bytes: ByteArray, start: Int, end: Int): BiffFontStyle? {
        if (start + 8 > end) return null
        val heightTwips = u16(bytes, start)
        val optionFlags = u16(bytes, start + 2)
        val colorIndex = u16(bytes, start + 4)
        val weight = u16(bytes, start + 6)
        // Weight 600 or more counts as bold. Height is in twips, so 220 becomes 11.0 points, and a
        // zero height gives null.
        return BiffFontStyle(
            weight >= 600,
            (optionFlags and 0x02) != 0,
            heightTwips.takeIf { it > 0 }?.let { it / 20f },
            colorIndex,
        )
    }

    private fun parseBiffDateMode1904(bytes: ByteArray, start: Int, end: Int): Boolean? {
        if (start + 2 > end) return null
        // Any nonzero value selects the 1904 date system.
        return u16(bytes, start) != 0
    }

    private fun parseBiffCodePageCharset(bytes: ByteArray, start: Int, end: Int): Charset? {
        if (start + 2 > end) return null
        return biffCodePageCharset(u16(bytes, start))
    }

    private fun biffCodePageCharset(codePage: Int): Charset? {
        val candidates = when (codePage) {
            874 -> listOf("windows-874")
            in 1250..1258 -> listOf("windows-$codePage")
            932 -> listOf("windows-31j", "Shift_JIS")
            936 -> listOf("GBK", "windows-936")
            949 -> listOf("x-windows-949", "windows-949")
            950 -> listOf("Big5", "windows-950")
            10000 -> listOf("x-MacRoman", "MacRoman")
            else -> emptyList()
        }
        // Names are tried in order, and ones the runtime lacks are skipped. Null keeps the
        // previous charset.
        return candidates.firstNotNullOfOrNull { name -> runCatching { Charset.forName(name) }.getOrNull() }
    }

    private fun parseBiffPaletteColors(
        bytes: ByteArray,
        start: Int,
        end: Int,
    ): Map<Int, String> {
        if (start + 2 > end) return emptyMap()
        val count = u16(bytes, start)
        // The count is clamped to what the payload holds. 100 bytes give (100 - 2) / 4 = 24
        // entries, indexes 8 to 31.
        val maxRecords = (end - start - 2) / 4
        val recordCount = count.coerceAtMost(maxRecords)
        if (recordCount <= 0) return emptyMap()
        val colors = mutableMapOf<Int, String>()
        // Custom palette entries start at color index 8.
        for (index in 0 until recordCount) {
            val cursor = start + 2 + index * 4
            val red = bytes[cursor].toInt() and 0xFF
            val green = bytes[cursor + 1].toInt() and 0xFF
            val blue = bytes[cursor + 2].toInt() and 0xFF
            // The fourth byte of each entry is ignored. Locale.US keeps the hex digits ASCII.
            colors[8 + index] = "%02X%02X%02X".format(Locale.US, red, green, blue)
        }
        return colors
    }

}
