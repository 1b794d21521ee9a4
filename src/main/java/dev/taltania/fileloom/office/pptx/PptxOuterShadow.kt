/*
 * Outer shadow settings: an RGB color string, alpha defaulting to 1, blur and distance in EMU, and
 * direction in degrees.
 */
package dev.taltania.fileloom.office.pptx

data class PptxOuterShadow(
    val colorRgb: String,
    val alpha: Float = 1f,
    val blurRadiusEmu: Long = 0L,
    val distanceEmu: Long = 0L,
    val directionDegrees: Float = 0f,
)
