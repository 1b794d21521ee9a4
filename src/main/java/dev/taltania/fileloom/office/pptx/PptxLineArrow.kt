/*
 * Arrowhead settings: a required shape, with width and length each defaulting to MEDIUM.
 */
package dev.taltania.fileloom.office.pptx

data class PptxLineArrow(
    val shape: PptxLineArrowShape,
    val width: PptxLineArrowSize = PptxLineArrowSize.MEDIUM,
    val length: PptxLineArrowSize = PptxLineArrowSize.MEDIUM,
)
