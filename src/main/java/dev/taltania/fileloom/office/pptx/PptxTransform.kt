/*
 * Rotation and flip settings applied to a shape.
 */
package dev.taltania.fileloom.office.pptx

data class PptxTransform(
    val rotationDegrees: Float = 0f,
    val flipHorizontal: Boolean = false,
    val flipVertical: Boolean = false,
) {
    companion object {
        /**
         * Zero rotation, no flips.
         */
        val Identity: PptxTransform = PptxTransform()
    }
}
