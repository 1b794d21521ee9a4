/*
 * Holds an image's raw bytes with its content type, crop, stretch, tiling, opacity and flip
 * settings as one picture fill value. A data class would compare the ByteArray by reference, so
 * equals and hashCode are overridden to treat fills with identical bytes and settings as equal and
 * to hash them alike.
 */
package dev.taltania.fileloom.office.pptx

/** PPTX image payload used as a picture fill. */
data class PptxPictureFill(
    val bytes: ByteArray,
    val contentType: String? = null,
    val crop: PptxPictureCrop? = null,
    val stretch: PptxPictureStretch? = null,
    val tile: Boolean = false,
    val alpha: Float = 1f,
    val tileScaleX: Float = 1f,
    val tileScaleY: Float = 1f,
    val tileOffsetXEmu: Long = 0L,
    val tileOffsetYEmu: Long = 0L,
    val tileFlipHorizontal: Boolean = false,
    val tileFlipVertical: Boolean = false,
) {
    // Compares the image bytes by content rather than by array reference.
    override fun equals(other: Any?): Boolean =
        other is PptxPictureFill &&
            contentType == other.contentType &&
            crop == other.crop &&
            stretch == other.stretch &&
            tile == other.tile &&
            alpha == other.alpha &&
            tileScaleX == other.tileScaleX &&
            tileScaleY == other.tileScaleY &&
            tileOffsetXEmu == other.tileOffsetXEmu &&
            tileOffsetYEmu == other.tileOffsetYEmu &&
            tileFlipHorizontal == other.tileFlipHorizontal &&
            tileFlipVertical == other.tileFlipVertical &&
            bytes.contentEquals(other.bytes)

    /**
     * Starts from the content hash of the bytes, then folds in each field that equals compares,
     * multiplying by 31 at each step.
     */
    override fun hashCode(): Int {
        var result = bytes.contentHashCode()
        // A null contentType, crop or stretch adds 0 rather than throwing.
        result = result * 31 + (contentType?.hashCode() ?: 0)
        result = result * 31 + (crop?.hashCode() ?: 0)
        result = result * 31 + (stretch?.hashCode() ?: 0)
        result = result * 31 + tile.hashCode()
        result = result * 31 + alpha.hashCode()
        result = result * 31 + tileScaleX.hashCode()
        result = result * 31 + tileScaleY.hashCode()
        result = result * 31 + tileOffsetXEmu.hashCode()
        result = result * 31 + tileOffsetYEmu.hashCode()
        result = result * 31 + tileFlipHorizontal.hashCode()
        result = result * 31 + tileFlipVertical.hashCode()
        return result
    }
}
