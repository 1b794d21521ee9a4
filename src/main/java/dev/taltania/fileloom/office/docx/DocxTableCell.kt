package dev.taltania.fileloom.office.docx

/**
 * gridSpan counts the grid columns this cell covers; 1 means unmerged.
 */
data class DocxTableCell(
    val paragraphs: List<DocxParagraph>,
    val gridSpan: Int = 1,
    val fillRgb: String? = null,
    // Set for a vertically merged continuation cell.
    val vMergeContinue: Boolean = false,
)
