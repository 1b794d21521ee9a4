/*
 * Immutable shape record, anchored at a row and column plus EMU offsets, with width and height in
 * EMU.
 */
package dev.taltania.fileloom.office.xlsx

/**
 * toRowIndex and toColumnIndex default to null, geometry defaults to "rect", and every offset and
 * the stroke width default to zero.
 */
data class XlsxShape(
    val rowIndex: Int,
    val columnIndex: Int,
    val rowOffsetEmu: Long = 0L,
    val columnOffsetEmu: Long = 0L,
    val widthEmu: Long,
    val heightEmu: Long,
    val toRowIndex: Int? = null,
    val toColumnIndex: Int? = null,
    val toRowOffsetEmu: Long = 0L,
    val toColumnOffsetEmu: Long = 0L,
    val fillRgb: String? = null,
    val strokeRgb: String? = null,
    val strokeWidthEmu: Long = 0L,
    val geometry: String = "rect",
    val text: String = "",
)
