/*
 * Holds per-side text margins in EMU, with every side defaulting to the companion constants.
 */
package dev.taltania.fileloom.office.pptx

data class PptxTextInsets(
    val leftEmu: Long = DefaultLeftRightEmu,
    val rightEmu: Long = DefaultLeftRightEmu,
    val topEmu: Long = DefaultTopBottomEmu,
    val bottomEmu: Long = DefaultTopBottomEmu,
) {
    companion object {
        val Default = PptxTextInsets()
        /**
         * One inch is 914,400 EMU, so these defaults are 0.1 inch left and right and 0.05 inch top
         * and bottom.
         */
        const val DefaultLeftRightEmu = 91_440L
        const val DefaultTopBottomEmu = 45_720L
    }
}
