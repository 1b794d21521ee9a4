package dev.taltania.fileloom.office.xlsx

/**
 * The borders one cell draws on its own left / right / top / bottom edges.
 * A `null` edge draws nothing; all-null (the default) means the cell has no
 * border of its own.
 */
data class XlsxCellBorders(
    val left: XlsxCellBorder? = null,
    val right: XlsxCellBorder? = null,
    val top: XlsxCellBorder? = null,
    val bottom: XlsxCellBorder? = null,
) {
    /**
     * False only for the all-null default; any one set edge means the cell draws a border.
     */
    val hasAny: Boolean get() = left != null || right != null || top != null || bottom != null
}
