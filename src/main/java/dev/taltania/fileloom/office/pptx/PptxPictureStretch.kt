package dev.taltania.fileloom.office.pptx

/** Fill rectangle inset on each side. */
data class PptxPictureStretch(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 0f,
    val bottom: Float = 0f,
)
