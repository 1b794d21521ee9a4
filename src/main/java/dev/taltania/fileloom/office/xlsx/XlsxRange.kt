/*
 * A rectangular block of cells given by its first and last row and column.
 */
package dev.taltania.fileloom.office.xlsx

data class XlsxRange(
    val firstRow: Int,
    val firstColumn: Int,
    val lastRow: Int,
    val lastColumn: Int,
)
