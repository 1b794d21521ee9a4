/*
 * Holds a workbook's parsed sheets with a truncation flag and warning messages.
 */
package dev.taltania.fileloom.office.xlsx

data class XlsxWorkbook(
    val sheets: List<XlsxSheet>,
    val truncated: Boolean = false,
    val warnings: List<String> = emptyList(),
)
