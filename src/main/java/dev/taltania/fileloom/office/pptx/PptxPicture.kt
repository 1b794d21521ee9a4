/*
 * Describes one picture shape on a slide: the raw image bytes and their optional content type,
 * plus optional fill, stroke, crop, image effects and outer shadow, with the frame and transform
 * that every PptxShape supplies. Equality and hashing are overridden so that two pictures holding
 * the same image content are treated as equal even when their byte arrays are separate objects.
 */
package dev.taltania.fileloom.office.pptx

public data class PptxPicture(
    override val frame: PptxFrame,
    override val transform: PptxTransform = PptxTransform.Identity,
    val bytes: ByteArray,
    val contentType: String? = null,
    val fillColorRgb: String? = null,
    val fillGradient: PptxLinearGradientFill? = null,
    val fillPicture: PptxPictureFill? = null,
    val stroke: PptxStroke? = null,
    val crop: PptxPictureCrop? = null,
    val effects: PptxPictureEffects = PptxPictureEffects(),
    val shadow: PptxOuterShadow? = null,
) : PptxShape {
    // Image bytes are compared by content, not by array identity.
    override fun equals(other: Any?): Boolean =
        other is PptxPicture &&
            frame == other.frame &&
            transform == other.transform &&
            contentType == other.contentType &&
            fillColorRgb == other.fillColorRgb &&
            fillGradient == other.fillGradient &&
            fillPicture == other.fillPicture &&
            stroke == other.stroke &&
            crop == other.crop &&
            effects == other.effects &&
            shadow == other.shadow &&
            bytes.contentEquals(other.bytes)

    /**
     * Folds each property in with the multiplier 31 and uses contentHashCode for the bytes, so
     * pictures that equals treats as the same hash alike; a null optional property adds 0.
     */
    override fun hashCode(): Int {
        var result = frame.hashCode()
        result = result * 31 + transform.hashCode()
        result = result * 31 + bytes.contentHashCode()
        result = result * 31 + (contentType?.hashCode() ?: 0)
        result = result * 31 + (fillColorRgb?.hashCode() ?: 0)
        result = result * 31 + (fillGradient?.hashCode() ?: 0)
        result = result * 31 + (fillPicture?.hashCode() ?: 0)
        result = result * 31 + (stroke?.hashCode() ?: 0)
        result = result * 31 + (crop?.hashCode() ?: 0)
        result = result * 31 + effects.hashCode()
        result = result * 31 + (shadow?.hashCode() ?: 0)
        return result
    }
}
