/*
 * Inline element pairing text with its run style; leaving out the style gives DocxRunStyle().
 */
package dev.taltania.fileloom.office.docx

data class DocxTextRun(val text: String, val style: DocxRunStyle = DocxRunStyle()) : DocxInline
