/*
 * Gradient fill settings: color stops, an angle defaulting to 270 degrees, a kind defaulting to
 * LINEAR, and a radial center.
 */
package dev.taltania.fileloom.office.pptx

data class PptxLinearGradientFill(
    val stops: List<PptxGradientStop>,
    val angleDegrees: Float = 270f,
    val kind: PptxGradientKind = PptxGradientKind.LINEAR,
    val radialCenter: PptxRadialGradientCenter = PptxRadialGradientCenter.TOP_LEFT,
)
