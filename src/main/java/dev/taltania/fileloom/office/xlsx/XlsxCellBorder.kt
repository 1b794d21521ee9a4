package dev.taltania.fileloom.office.xlsx

/**
 * One cell border edge. Only the color is modeled, as an RGB hex string
 * (black by default).
 */
data class XlsxCellBorder(
    val rgb: String = "000000",
)
