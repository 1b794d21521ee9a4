/*
 * A table block holding ordered rows and per-column widths, which default to an empty list.
 */
package dev.taltania.fileloom.office.docx

data class DocxTable(
    val rows: List<DocxTableRow>,
    val columnWidthsTwips: List<Int> = emptyList(),
) : DocxBlock
