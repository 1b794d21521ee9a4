/*
 * Stroke defaults: 12,700 EMU width (one point), a solid dash, round caps and miter joins.
 */
package dev.taltania.fileloom.office.pptx

data class PptxStroke(
    val colorRgb: String,
    val widthEmu: Long = 12_700L,
    val dashStyle: PptxDashStyle = PptxDashStyle.SOLID,
    val cap: PptxLineCap = PptxLineCap.ROUND,
    val join: PptxLineJoin = PptxLineJoin.MITER,
) {
    /**
     * Any dash style other than SOLID counts as dashed.
     */
    val dashed: Boolean get() = dashStyle != PptxDashStyle.SOLID
}
