/*
 * Groups image adjustments for a picture; by default grayscale is off and every other setting is
 * null.
 */
package dev.taltania.fileloom.office.pptx

public data class PptxPictureEffects(
    val grayscale: Boolean = false,
    val blackWhiteThreshold: Float? = null,
    val transparentColorRgb: String? = null,
    val brightnessOffset: Float? = null,
    val contrastScale: Float? = null,
)
