package dev.taltania.fileloom.office.pptx

/** PPTX spacing, in hundredths of a point or as a percent. */
data class PptxSpacing(
    val pointsHundredths: Int? = null,
    val percent: Int? = null,
) {
    companion object {
        /**
         * Shared instance with both values null; equal to any PptxSpacing() by data-class
         * equality.
         */
        val None = PptxSpacing()
    }
}
