/*
 * Holds one parsed worksheet: rows of cells, per-column widths and formats, merged ranges, images,
 * shapes, an optional dimension and default sizes. columnCount is worked out once, on first read
 * and without locking, from all of these.
 */
package dev.taltania.fileloom.office.xlsx

data class XlsxSheet(
    val name: String,
    val rows: List<XlsxRow>,
    val columnWidths: Map<Int, Double> = emptyMap(),
    val columnStyles: Map<Int, XlsxCellFormat> = emptyMap(),
    val mergedRanges: List<XlsxRange> = emptyList(),
    val images: List<XlsxImage> = emptyList(),
    val shapes: List<XlsxShape> = emptyList(),
    val dimension: XlsxRange? = null,
    val defaultColumnWidthChars: Double? = null,
    val defaultRowHeightPoints: Float? = null,
    val truncated: Boolean = false,
) {
    // Highest column referenced by cells, column settings, merges, drawings or the sheet dimension.
    val columnCount by lazy(LazyThreadSafetyMode.NONE) {
        // Rows with no cells, and a sheet with no rows, yield 0.
        val cellMax = rows.maxOfOrNull { row -> row.cells.maxOfOrNull { it.columnIndex } ?: 0 } ?: 0
        // Absent end columns count as 0, so they never lower the maximum.
        val values = intArrayOf(
            columnWidths.keys.maxOrNull() ?: 0,
            columnStyles.keys.maxOrNull() ?: 0,
            mergedRanges.maxOfOrNull { it.lastColumn } ?: 0,
            images.maxOfOrNull { it.columnIndex } ?: 0,
            images.maxOfOrNull { it.toColumnIndex ?: 0 } ?: 0,
            shapes.maxOfOrNull { it.columnIndex } ?: 0,
            shapes.maxOfOrNull { it.toColumnIndex ?: 0 } ?: 0,
            dimension?.lastColumn ?: 0,
        )
        maxOf(cellMax, *values)
    }
}
