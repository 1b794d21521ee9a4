/*
 * Table shape with EMU column widths and rows; its transform defaults to identity.
 */
package dev.taltania.fileloom.office.pptx

data class PptxTable(
    override val frame: PptxFrame,
    override val transform: PptxTransform = PptxTransform.Identity,
    val columnWidthsEmu: List<Long>,
    val rows: List<PptxTableRow>,
) : PptxShape
