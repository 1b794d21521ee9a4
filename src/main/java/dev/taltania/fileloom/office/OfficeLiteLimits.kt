/*
 * Bundles the size and count caps that OfficeLite hands to each parser. The defaults below apply
 * whenever a caller omits the limits argument.
 */
package dev.taltania.fileloom.office

data class OfficeLiteLimits(
    val maxXmlPartBytes: Int = 32 * 1024 * 1024,
    val maxXmlNodes: Int = 600_000,
    val maxXmlDepth: Int = 160,
    val maxImageBytes: Int = 8 * 1024 * 1024,
    val maxTotalImageBytes: Int = 48 * 1024 * 1024,
    val maxTextChars: Int = 4_000_000,
    val maxWordBlocks: Int = 20_000,
    val maxSheetRows: Int = 20_000,
    val maxSheetCells: Int = 400_000,
    val maxSharedStrings: Int = 200_000,
    val maxSlides: Int = 500,
)
