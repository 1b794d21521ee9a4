/*
 * Holds the slide size in EMU, the slides, a truncation flag and warnings.
 */
package dev.taltania.fileloom.office.pptx

data class PptxPresentation(
    val slideWidthEmu: Long,
    val slideHeightEmu: Long,
    val slides: List<PptxSlide>,
    val truncated: Boolean = false,
    val warnings: List<String> = emptyList(),
)
