/*
 * Immutable paragraph layout values whose defaults give a plain, start-aligned body paragraph.
 */
package dev.taltania.fileloom.office.docx

/**
 * A null heading level or line spacing means the value is unset, not zero.
 */
data class DocxParagraphFormat(
    val headingLevel: Int? = null,
    val alignment: DocxAlignment = DocxAlignment.START,
    val leftIndentTwips: Int = 0,
    val spacingBeforeTwips: Int = 0,
    val spacingAfterTwips: Int = 0,
    val listMarker: String? = null,
    val listLevel: Int = 0,
    val lineSpacingMultiplier: Float? = null,
)
