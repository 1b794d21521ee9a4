/*
 * A table row of ordered cells, with a header flag that defaults to false.
 */
package dev.taltania.fileloom.office.docx

data class DocxTableRow(
    val cells: List<DocxTableCell>,
    val isHeader: Boolean = false,
)
