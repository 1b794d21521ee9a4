/*
 * Inline element carrying a list of paragraphs, so whole paragraphs can nest inside inline
 * content.
 */
package dev.taltania.fileloom.office.docx

data class DocxTextBox(val paragraphs: List<DocxParagraph>) : DocxInline
