/*
 * Pairs a table row's height, in EMU, with its list of cells.
 */
package dev.taltania.fileloom.office.pptx

data class PptxTableRow(
    val heightEmu: Long,
    val cells: List<PptxTableCell>,
)
