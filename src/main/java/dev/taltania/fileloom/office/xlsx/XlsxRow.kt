/*
 * Immutable row record, where customHeight defaults to true exactly when heightPoints is supplied.
 */
package dev.taltania.fileloom.office.xlsx

data class XlsxRow(
    val rowIndex: Int,
    val cells: List<XlsxCell>,
    val heightPoints: Float? = null,
    val customHeight: Boolean = heightPoints != null,
    val defaultCellFormat: XlsxCellFormat? = null,
)
