package dev.taltania.fileloom.office.pptx

/**
 * One color stop of a gradient: a `position` along the gradient and its `colorRgb`.
 */
data class PptxGradientStop(
    val position: Float,
    val colorRgb: String,
)
