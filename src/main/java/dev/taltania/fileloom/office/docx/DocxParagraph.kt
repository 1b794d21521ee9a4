/*
 * A paragraph's inline content and formatting, plus a text view of it.
 */
package dev.taltania.fileloom.office.docx

data class DocxParagraph(
    val inlines: List<DocxInline>,
    val format: DocxParagraphFormat = DocxParagraphFormat(),
) : DocxBlock {
    /**
     * Only text runs count, so images add nothing to the text.
     */
    val text: String get() = inlines.filterIsInstance<DocxTextRun>().joinToString("") { it.text }
}
