/*
 * Lists the three vertical positions a cell's content can take.
 */
package dev.taltania.fileloom.office.xlsx

enum class XlsxVerticalAlignment {
    TOP,
    CENTER,
    BOTTOM,
}
