/*
 * Immutable character formatting for a run of text, with every flag off by default.
 */
package dev.taltania.fileloom.office.docx

/**
 * A null size, colour or hyperlink leaves that value unset.
 */
data class DocxRunStyle(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strikethrough: Boolean = false,
    val superscript: Boolean = false,
    val subscript: Boolean = false,
    val fontSizeHalfPoints: Int? = null,
    val colorRgb: String? = null,
    val highlightRgb: String? = null,
    val hyperlink: String? = null,
)
