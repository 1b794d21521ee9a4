/*
 * Describes a single table cell: its paragraphs, optional fill colour, grid column, column and row
 * spans, text anchoring, insets, wrapping and per-edge borders, all defaulted except the
 * paragraphs.
 */
package dev.taltania.fileloom.office.pptx

data class PptxTableCell(
    val paragraphs: List<PptxParagraph>,
    val fillColorRgb: String? = null,
    val columnIndex: Int = 0,
    val gridSpan: Int = 1,
    val rowSpan: Int = 1,
    val verticalAnchor: PptxVerticalAnchor = PptxVerticalAnchor.TOP,
    val horizontalAnchor: PptxHorizontalAnchor = PptxHorizontalAnchor.START,
    val textInsets: PptxTextInsets = PptxTextInsets.Default,
    val wrapText: Boolean = true,
    val borders: PptxTableCellBorders = PptxTableCellBorders(),
)
