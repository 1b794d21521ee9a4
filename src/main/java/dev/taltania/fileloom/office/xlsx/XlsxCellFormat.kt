/*
 * Holds one cell's font, colour, alignment, wrap and border settings, and can stamp them onto an
 * empty XlsxCell at a given column.
 */
package dev.taltania.fileloom.office.xlsx

data class XlsxCellFormat(
    val isBold: Boolean = false,
    val isItalic: Boolean = false,
    val fontSizePoints: Float? = null,
    val textRgb: String? = null,
    val fillRgb: String? = null,
    val alignment: XlsxAlignment = XlsxAlignment.GENERAL,
    val verticalAlignment: XlsxVerticalAlignment = XlsxVerticalAlignment.BOTTOM,
    val wrapText: Boolean = false,
    val borders: XlsxCellBorders = XlsxCellBorders(),
) {
    /**
     * True only for a fill colour or any border; bold, italic, size, text colour, alignment and
     * wrap alone leave it false.
     */
    val hasVisibleFormatting: Boolean
        get() = fillRgb != null || borders.hasAny

    fun toBlankCell(columnIndex: Int): XlsxCell = XlsxCell(
        columnIndex = columnIndex,
        text = "",
        isBold = isBold,
        isItalic = isItalic,
        fontSizePoints = fontSizePoints,
        textRgb = textRgb,
        fillRgb = fillRgb,
        alignment = alignment,
        verticalAlignment = verticalAlignment,
        wrapText = wrapText,
        borders = borders,
    )
}
