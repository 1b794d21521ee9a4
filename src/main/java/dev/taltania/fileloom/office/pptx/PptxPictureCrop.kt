/*
 * Holds four crop edge values for a picture, each defaulting to zero.
 */
package dev.taltania.fileloom.office.pptx

public data class PptxPictureCrop(
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
)
