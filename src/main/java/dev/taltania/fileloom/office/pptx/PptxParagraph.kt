/*
 * Models one paragraph of slide text: ordered runs plus alignment, bullet, list level, margins,
 * indent and spacing, each defaulted when absent.
 */
package dev.taltania.fileloom.office.pptx

data class PptxParagraph(
    val runs: List<PptxRun>,
    val alignment: PptxAlignment = PptxAlignment.START,
    val bullet: String? = null,
    val bulletColorRgb: String? = null,
    val bulletSizeHundredths: Int? = null,
    val indentLevel: Int = 0,
    val marginLeftEmu: Long = 0,
    val marginRightEmu: Long = 0,
    val indentEmu: Long = 0,
    val spacingBefore: PptxSpacing = PptxSpacing.None,
    val spacingAfter: PptxSpacing = PptxSpacing.None,
    val lineSpacing: PptxSpacing = PptxSpacing.None
) {
    /**
     * Runs join with no separator: "Hel" and "lo" read "Hello".
     */
    val text: String get() = runs.joinToString(separator = "") { it.text }
}
