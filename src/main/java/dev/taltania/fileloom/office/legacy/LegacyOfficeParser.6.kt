package dev.taltania.fileloom.office.legacy

import dev.taltania.fileloom.office.OfficeLiteLimits
import dev.taltania.fileloom.office.xlsx.XlsxCell
import dev.taltania.fileloom.office.xlsx.XlsxCellFormat
import dev.taltania.fileloom.office.xlsx.XlsxRange
import dev.taltania.fileloom.office.xlsx.XlsxRow
import java.nio.charset.Charset

public class LegacyOfficeParser {

    /**
     * Walks the BIFF records of one worksheet between [start] and [end] and builds a preview of its
     * rows, cells, column and row layout, merged ranges and drawings.
     */
    private fun parseBiffWorksheetPreview(
        bytes: ByteArray,
        start: Int,
        end: Int,
        sharedStrings: List<String>,
        styles: BiffWorkbookStyles,
        byteStringCharset: Charset,
        dateMode1904: Boolean,
        workbookImages: List<BiffImagePart>,
        limits: OfficeLiteLimits,
    ): BiffWorksheetPreview {
        // Cells are keyed by zero-based (row, column). A later record at the same position
        // replaces the earlier one.
        val cells = LinkedHashMap<Pair<Int, Int>, BiffCellPreview>()
        val rowHeights = LinkedHashMap<Int, Float>()
        val rowStyles = LinkedHashMap<Int, XlsxCellFormat>()
        val hiddenRows = LinkedHashSet<Int>()
        val hiddenColumns = LinkedHashSet<Int>()
        val columnWidths = LinkedHashMap<Int, Double>()
        val columnStyles = LinkedHashMap<Int, XlsxCellFormat>()
        val mergedRanges = ArrayList<XlsxRange>()
        val drawingPayloads = ArrayList<ByteArray>()
        var dimension: XlsxRange? = null
        // Cell position and XF index of a formula whose string result follows in a STRING record.
        var pendingFormulaStringCell: Pair<Pair<Int, Int>, Int>? = null
        var defaultColumnWidth: Double? = null
        var defaultRowHeightPoints: Float? = null
        var offset = start
        // Reading stops once the cell cap is reached or fewer than four bytes remain for a record
        // header (two bytes ID, two bytes size). With the cap hit, offset is left on the first
        // unread record, which the truncation check below relies on.
        recordLoop@ while (offset + 4 <= end && cells.size < limits.maxSheetCells) {
            val recordId = u16(bytes, offset)
            val size = u16(bytes, offset + 2)
            val payloadStart = offset + 4
            val payloadEnd = payloadStart + size
            // A record whose payload runs past the sheet end ends the walk instead of being read
            // partially.
            if (payloadEnd > end) {
                break
            }
            // String and drawing records may pull in following CONTINUE records, in which case
            // nextOffset moves past them.
            var nextOffset = payloadEnd
            when (recordId) {
                // INTEGER (BIFF2)
                2 -> {
                    pendingFormulaStringCell = null
                    if (size >= 8) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val xfIndex = u16(bytes, payloadStart + 4)
                        // The 16-bit value is read as signed, so 0xFFFF becomes -1.0 rather than
                        // 65535.0.
                        val number = u16(bytes, payloadStart + 6).toShort().toDouble()
                        cells[row to column] = styles.previewCell(
                            formatLegacyNumber(number, styles.formatCodeForXf(xfIndex), dateMode1904),
                            xfIndex,
                            true,
                        )
                    }
                }
                // NUMBER
                3, 515 -> {
                    pendingFormulaStringCell = null
                    if (size >= 14) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val xfIndex = u16(bytes, payloadStart + 4)
                        val number = Double.fromBits(i64(bytes, payloadStart + 6))
                        cells[row to column] = styles.previewCell(
                            formatLegacyNumber(number, styles.formatCodeForXf(xfIndex), dateMode1904),
                            xfIndex,
                            true,
                        )
                    }
                }
                // LABEL (BIFF2)
                4 -> {
                    pendingFormulaStringCell = null
                    if (size >= 7) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        // This BIFF2 label carries no XF index, so it gets an unstyled preview,
                        // and blank text is dropped.
                        val text = parseBiff2Label(bytes, payloadStart + 6, payloadEnd, byteStringCharset)
                        if (!text.isNullOrBlank()) {
                            cells[row to column] = BiffCellPreview(text)
                        }
                    }
                }
                // BOOLERR
                5, 517 -> {
                    pendingFormulaStringCell = null
                    if (size >= 8) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val xfIndex = u16(bytes, payloadStart + 4)
                        val valueOffset = payloadStart + 6
                        val valueSize = payloadEnd - valueOffset
                        // With at least 3 bytes after the header, the value is read as 16 bits and
                        // the error flag sits 2 bytes on; otherwise the value is one byte and the
                        // flag follows it. A missing flag byte means the value is treated as a
                        // boolean.
                        val value = if (valueSize >= 3) {
                            u16(bytes, valueOffset)
                        } else {
                            bytes[valueOffset].toInt() and 0xff
                        }
                        val flagOffset = if (valueSize >= 3) valueOffset + 2 else valueOffset + 1
                        val isError = flagOffset < payloadEnd && bytes[flagOffset].toInt() != 0
                        cells[row to column] = styles.previewCell(formatLegacyBoolErr(value, isError), xfIndex)
                    }
                }
                // FORMULA
                6 -> {
                    // Bytes 6 to 13 hold either an IEEE double or a special-result marker that the
                    // helpers distinguish.
                    if (size >= 20) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val resultOffset = payloadStart + 6
                        if (isBiffFormulaSpecialResult(bytes, resultOffset)) {
                            val xfIndex = u16(bytes, payloadStart + 4)
                            when (biffFormulaSpecialResultType(bytes, resultOffset)) {
                                // String result: the text arrives in the following STRING record.
                                0 -> pendingFormulaStringCell = (row to column) to xfIndex
                                1 -> {
                                    pendingFormulaStringCell = null
                                    val value = biffFormulaSpecialResultValue(bytes, resultOffset)
                                    cells[row to column] = styles.previewCell(formatLegacyBoolErr(value, false), xfIndex)
                                }
                                2 -> {
                                    pendingFormulaStringCell = null
                                    val value = biffFormulaSpecialResultValue(bytes, resultOffset)
                                    cells[row to column] = styles.previewCell(formatLegacyBoolErr(value, true), xfIndex)
                                }
                                3 -> {
                                    pendingFormulaStringCell = null
                                    // An empty formula result is shown only when its XF formats
                                    // the cell visibly.
                                    if (styles.hasVisibleFormattingForXf(xfIndex)) {
                                        cells[row to column] = styles.previewCell("", xfIndex)
                                    }
                                }
                                else -> pendingFormulaStringCell = null
                            }
                        } else {
                            pendingFormulaStringCell = null
                            val xfIndex = u16(bytes, payloadStart + 4)
                            val number = Double.fromBits(i64(bytes, resultOffset))
                            cells[row to column] = styles.previewCell(
                                formatLegacyNumber(number, styles.formatCodeForXf(xfIndex), dateMode1904),
                                xfIndex,
                                true,
                            )
                        }
                    }
                }
                // EOF
                10 -> break@recordLoop
                // DEFCOLWIDTH
                85 -> {
                    pendingFormulaStringCell = null
                    defaultColumnWidth = parseBiffDefaultColumnWidth(bytes, payloadStart, payloadEnd)
                }
                // COLINFO
                125 -> {
                    pendingFormulaStringCell = null
                    val range = parseBiffHiddenColumns(bytes, payloadStart, payloadEnd)
                    if (range != null) {
                        hiddenColumns.addAll(range)
                    }
                    columnWidths.putAll(parseBiffColumnWidths(bytes, payloadStart, payloadEnd))
                    columnStyles.putAll(parseBiffColumnStyles(bytes, payloadStart, payloadEnd, styles))
                }
                // MULRK
                189 -> {
                    pendingFormulaStringCell = null
                    if (size >= 12) {
                        val row = u16(bytes, payloadStart)
                        val firstColumn = u16(bytes, payloadStart + 2)
                        val lastColumn = u16(bytes, payloadEnd - 2)
                        // Each MULRK entry is 6 bytes (XF index plus RK value) between a 4-byte
                        // row/first-column header and the 2-byte last column. For example, size 18
                        // gives (18 - 6) / 6 = 2 entries.
                        val availableRecords = (payloadEnd - payloadStart - 6) / 6
                        val expectedRecords = lastColumn - firstColumn + 1
                        // The entry count is the smaller of what the payload holds and what the
                        // column span claims. A last column before the first counts as zero, so
                        // the loop never reads past the payload.
                        val recordCount = minOf(availableRecords, expectedRecords.coerceAtLeast(0))
                        var index = 0
                        // The cell cap is checked per entry, because one MULRK can add many cells.
                        while (index < recordCount && cells.size < limits.maxSheetCells) {
                            val rkOffset = payloadStart + 4 + index * 6
                            val column = firstColumn + index
                            val xfIndex = u16(bytes, rkOffset)
                            val number = decodeBiffRk(i32(bytes, rkOffset + 2))
                            cells[row to column] = styles.previewCell(
                                formatLegacyNumber(number, styles.formatCodeForXf(xfIndex), dateMode1904),
                                xfIndex,
                                true,
                            )
                            index++
                        }
                    }
                }
                // MULBLANK
                190 -> {
                    pendingFormulaStringCell = null
                    if (size >= 6) {
                        val row = u16(bytes, payloadStart)
                        val firstColumn = u16(bytes, payloadStart + 2)
                        val lastColumn = u16(bytes, payloadEnd - 2)
                        if (lastColumn >= firstColumn) {
                            val cellCount = lastColumn - firstColumn + 1
                            for (index in 0 until cellCount) {
                                val xfOffset = payloadStart + 4 + index * 2
                                // The bound keeps XF reads clear of the trailing 2-byte last
                                // column. With size 10, XF indices sit at +4 and +6 and the last
                                // column at +8.
                                if (xfOffset + 2 <= payloadEnd - 2 && cells.size < limits.maxSheetCells) {
                                    val column = firstColumn + index
                                    val xfIndex = u16(bytes, xfOffset)
                                    cells[row to column] = styles.previewCell("", xfIndex)
                                }
                            }
                        }
                    }
                }
                // RSTRING
                214 -> {
                    pendingFormulaStringCell = null
                    if (size >= 8) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val xfIndex = u16(bytes, payloadStart + 4)
                        val continued = collectBiffContinuedPayloads(bytes, payloadStart + 6, payloadEnd, end)
                        nextOffset = continued.nextOffset
                        val text = parseBiffLabelString(continued.payloads, byteStringCharset)
                        // Empty text is kept only when its XF has visible formatting, so plain
                        // empty strings add no cell.
                        if (text != null && (text.isNotEmpty() || styles.hasVisibleFormattingForXf(xfIndex))) {
                            cells[row to column] = styles.previewCell(text, xfIndex)
                        }
                    }
                }
                // MERGEDCELLS
                229 -> {
                    pendingFormulaStringCell = null
                    mergedRanges.addAll(parseBiffMergedRanges(bytes, payloadStart, payloadEnd))
                }
                // MSODRAWING
                236 -> {
                    pendingFormulaStringCell = null
                    // Drawing data may span CONTINUE records, and each payload is kept separately
                    // for the drawing parser.
                    val continued = collectBiffContinuedPayloads(bytes, payloadStart, payloadEnd, end)
                    drawingPayloads.addAll(continued.payloads)
                    nextOffset = continued.nextOffset
                }
                // LABELSST
                253 -> {
                    pendingFormulaStringCell = null
                    if (size >= 10) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val xfIndex = u16(bytes, payloadStart + 4)
                        val sstIndex = i32(bytes, payloadStart + 6)
                        // A negative or out-of-range SST index yields null, and the cell is
                        // skipped.
                        val text = sharedStrings.getOrNull(sstIndex)
                        if (text != null && (text.isNotEmpty() || styles.hasVisibleFormattingForXf(xfIndex))) {
                            cells[row to column] = styles.previewCell(text, xfIndex)
                        }
                    }
                }
                // DIMENSIONS
                512 -> {
                    pendingFormulaStringCell = null
                    // If several DIMENSIONS records appear, the last one wins.
                    dimension = parseBiffDimension(bytes, payloadStart, payloadEnd)
                }
                // BLANK
                513 -> {
                    pendingFormulaStringCell = null
                    if (size >= 6) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val xfIndex = u16(bytes, payloadStart + 4)
                        cells[row to column] = styles.previewCell("", xfIndex)
                    }
                }
                // LABEL
                516 -> {
                    pendingFormulaStringCell = null
                    if (size >= 8) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val xfIndex = u16(bytes, payloadStart + 4)
                        val continued = collectBiffContinuedPayloads(bytes, payloadStart + 6, payloadEnd, end)
                        nextOffset = continued.nextOffset
                        val text = parseBiffLabelString(continued.payloads, byteStringCharset)
                        if (text != null && (text.isNotEmpty() || styles.hasVisibleFormattingForXf(xfIndex))) {
                            cells[row to column] = styles.previewCell(text, xfIndex)
                        }
                    }
                }
                // STRING (cached result of the preceding formula)
                519 -> {
                    // The target is consumed before parsing, so only the first STRING after a
                    // string-result formula fills that cell. A STRING with no pending formula is
                    // dropped, but its CONTINUE records are still skipped.
                    val target = pendingFormulaStringCell
                    pendingFormulaStringCell = null
                    val continued = collectBiffContinuedPayloads(bytes, payloadStart, payloadEnd, end)
                    nextOffset = continued.nextOffset
                    val text = parseBiffString(continued.payloads, byteStringCharset)
                    if (target != null && text != null &&
                        (text.isNotEmpty() || styles.hasVisibleFormattingForXf(target.second))
                    ) {
                        cells[target.first] = styles.previewCell(text, target.second)
                    }
                }
                // ROW
                520 -> {
                    pendingFormulaStringCell = null
                    parseBiffHiddenRow(bytes, payloadStart, payloadEnd)?.let { hiddenRows.add(it) }
                    parseBiffRowHeight(bytes, payloadStart, payloadEnd)?.let { (row, heightPoints) ->
                        rowHeights[row] = heightPoints
                    }
                    parseBiffRowStyle(bytes, payloadStart, payloadEnd, styles)?.let { (row, format) ->
                        rowStyles[row] = format
                    }
                }
                // DEFAULTROWHEIGHT
                549 -> {
                    pendingFormulaStringCell = null
                    defaultRowHeightPoints = parseBiffDefaultRowHeight(bytes, payloadStart, payloadEnd)
                }
                // RK
                638 -> {
                    pendingFormulaStringCell = null
                    if (size >= 10) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val xfIndex = u16(bytes, payloadStart + 4)
                        val number = decodeBiffRk(i32(bytes, payloadStart + 6))
                        cells[row to column] = styles.previewCell(
                            formatLegacyNumber(number, styles.formatCodeForXf(xfIndex), dateMode1904),
                            xfIndex,
                            true,
                        )
                    }
                }
                else -> Unit
            }
            offset = nextOffset
        }
        // This runs after all ROW records, so a hidden row shows at height 0 whatever height its
        // ROW record gave.
        hiddenRows.forEach { row -> rowHeights[row] = 0f }
        val resolvedColumnWidths = LinkedHashMap<Int, Double>()
        // The default width is applied only to columns that hold a cell, keyed one-based like the
        // cell columns below. COLINFO widths then override it, and hidden columns are forced to 0
        // last.
        defaultColumnWidth?.let { width ->
            cells.entries
                .map { it.key.second + 1 }
                .distinct()
                .forEach { column -> resolvedColumnWidths[column] = width }
        }
        resolvedColumnWidths.putAll(columnWidths)
        // Hidden column indices are zero-based here, so they are shifted by one to match the
        // one-based keys.
        hiddenColumns.forEach { column -> resolvedColumnWidths[column + 1] = 0.0 }
        val cellsByRow = cells.entries.groupBy { it.key.first }
        // Rows that carry only a height or a style are kept as well. Sorting means the row cap
        // keeps the lowest row indices.
        val rowIndices = (cellsByRow.keys + rowHeights.keys + rowStyles.keys).distinct().sorted()
        val rows = rowIndices.take(limits.maxSheetRows).map { rowIndex ->
            val rowCells = cellsByRow[rowIndex] ?: emptyList()
            XlsxRow(
                rowIndex + 1,
                rowCells.sortedBy { it.key.second }.map { (position, preview) ->
                    XlsxCell(
                        position.second + 1,
                        preview.text,
                        preview.isNumeric,
                        preview.isBold,
                        preview.isItalic,
                        preview.fontSizePoints,
                        preview.textRgb,
                        preview.fillRgb,
                        preview.alignment,
                        preview.verticalAlignment,
                        preview.wrapText,
                        preview.borders,
                    )
                },
                rowHeights[rowIndex] ?: defaultRowHeightPoints,
                rowHeights.containsKey(rowIndex),
                rowStyles[rowIndex],
            )
        }
        val drawings = parseBiffWorksheetDrawings(drawingPayloads, workbookImages)
        // The output is truncated when rows exceed the row cap, or when the cell cap was hit and
        // another cell record still follows offset. Reaching the cap exactly at the sheet's last
        // cell is not counted as truncation.
        val truncated = rowIndices.size > limits.maxSheetRows ||
            cells.size >= limits.maxSheetCells && hasRemainingBiffCellRecord(bytes, offset, end)
        return BiffWorksheetPreview(
            rows,
            resolvedColumnWidths,
            columnStyles,
            mergedRanges,
            drawings.images,
            drawings.shapes,
            dimension,
            defaultColumnWidth,
            defaultRowHeightPoints,
            truncated,
        )
    }
}
