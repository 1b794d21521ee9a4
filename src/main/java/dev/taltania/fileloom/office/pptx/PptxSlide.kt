/*
 * A slide holds its shapes in list order, plus optional background color, gradient or picture.
 */
package dev.taltania.fileloom.office.pptx

data class PptxSlide(
    val shapes: List<PptxShape>,
    val backgroundColorRgb: String? = null,
    val backgroundGradient: PptxLinearGradientFill? = null,
    val backgroundPicture: PptxPictureFill? = null,
)
