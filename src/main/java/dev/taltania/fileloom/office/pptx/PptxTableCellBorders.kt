/*
 * Holds an optional border per cell edge, where null leaves the edge unset rather than explicitly
 * removed by PptxTableBorder.None.
 */
package dev.taltania.fileloom.office.pptx

data class PptxTableCellBorders(
    val left: PptxTableBorder? = null,
    val right: PptxTableBorder? = null,
    val top: PptxTableBorder? = null,
    val bottom: PptxTableBorder? = null,
)
