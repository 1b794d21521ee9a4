package dev.taltania.fileloom.office.legacy

import dev.taltania.fileloom.office.xlsx.XlsxAlignment
import dev.taltania.fileloom.office.xlsx.XlsxCellFormat
import dev.taltania.fileloom.office.xlsx.XlsxImage
import dev.taltania.fileloom.office.xlsx.XlsxRange
import dev.taltania.fileloom.office.xlsx.XlsxRow
import dev.taltania.fileloom.office.xlsx.XlsxShape
import dev.taltania.fileloom.office.xlsx.XlsxVerticalAlignment

class LegacyOfficeParser {

    /**
     * Pairs decoded text with the offset to resume reading from.
     */
    private data class ParsedBiffString(
        val text: String,
        val nextOffset: Int,
    )

    private data class BiffWorksheetPreview(
        val rows: List<XlsxRow>,
        val columnWidths: Map<Int, Double>,
        val columnStyles: Map<Int, XlsxCellFormat>,
        val mergedRanges: List<XlsxRange>,
        val images: List<XlsxImage>,
        val shapes: List<XlsxShape>,
        val dimension: XlsxRange?,
        val defaultColumnWidthChars: Double?,
        val defaultRowHeightPoints: Float?,
        val truncated: Boolean,
    )

    /**
     * Defaults mean left-to-general, bottom-aligned, unwrapped, unfilled and unbordered, so an XF
     * that sets none of these still yields a complete style.
     */
    private data class BiffXfStyle(
        val fontIndex: Int,
        val formatIndex: Int,
        val alignment: XlsxAlignment = XlsxAlignment.GENERAL,
        val verticalAlignment: XlsxVerticalAlignment = XlsxVerticalAlignment.BOTTOM,
        val fillForegroundIndex: Int? = null,
        val wrapText: Boolean = false,
        val borders: BiffCellBorderIndexes = BiffCellBorderIndexes(),
    )

    private data class PowerPointSlidePreviews(
        val slides: List<LegacyPreviewText>,
        val truncated: Boolean,
    )

    /**
     * Sizes are in EMU, 914400 per inch, so a 10 x 7.5 inch slide is 9144000 x 6858000.
     */
    private data class LegacyPowerPointSlideSize(
        val widthEmu: Long,
        val heightEmu: Long,
    )
}
