package dev.taltania.fileloom.office.pptx

/**
 * Arrowhead outlines; PptxLineArrow must name one, since it has no default.
 */
internal enum class PptxLineArrowShape {
    TRIANGLE,
    STEALTH,
    OPEN,
    DIAMOND,
    OVAL,
}
