package dev.taltania.fileloom.office.xlsx

/**
 * One cell: where it sits, what it says, whether the value is numeric or text,
 * whether it is rendered bold / italic, an explicit font size in points
 * (`null` keeps the default), optional RGB hex text / fill colors (`null`
 * keeps the default), an explicit horizontal [alignment] (`GENERAL` when none
 * is set), a vertical [verticalAlignment] (`BOTTOM` by default), whether the
 * cell [wrapText]s, and any [borders] the cell draws on its own edges (see
 * [XlsxCellBorders]).
 */
data class XlsxCell(
    val columnIndex: Int,
    val text: String,
    val isNumeric: Boolean = false,
    val isBold: Boolean = false,
    val isItalic: Boolean = false,
    val fontSizePoints: Float? = null,
    val textRgb: String? = null,
    val fillRgb: String? = null,
    val alignment: XlsxAlignment = XlsxAlignment.GENERAL,
    val verticalAlignment: XlsxVerticalAlignment = XlsxVerticalAlignment.BOTTOM,
    val wrapText: Boolean = false,
    val borders: XlsxCellBorders = XlsxCellBorders(),
)
