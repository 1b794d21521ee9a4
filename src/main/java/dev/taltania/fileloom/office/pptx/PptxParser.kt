package dev.taltania.fileloom.office.pptx

import dev.taltania.fileloom.office.ooxml.XmlNode

/**
 * Null, blank or unparseable input gives null.
 */
private fun parseLegacyPptxCoordinate(value: String?): Long? {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isEmpty()) return null
    // Any hex letter in the value means it is read as base 16.
    val maybeHex = trimmed.any { it in 'a'..'f' || it in 'A'..'F' }
    // "10" reads as ten, while "1a" reads as 26.
    return if (maybeHex) trimmed.toLongOrNull(radix = 16) else trimmed.toLongOrNull()
}

private fun parsePptxRunFontFamily(rPr: XmlNode?): String? {
    // The first non-blank typeface wins, checked in this order.
    return listOf("latin", "ea", "cs", "sym")
        .asSequence()
        .mapNotNull { rPr?.child(it)?.attr("typeface")?.trim() }
        .firstOrNull { it.isNotEmpty() }
}

private fun parsePptxRunStrikethrough(rPr: XmlNode?): Boolean? {
    // A missing attribute gives null. Any value other than the two strike kinds gives false.
    val raw = rPr?.attr("strike") ?: return null
    return when {
        raw.equals("sngStrike", ignoreCase = true) -> true
        raw.equals("dblStrike", ignoreCase = true) -> true
        else -> false
    }
}

private fun parsePptxRunBaseline(rPr: XmlNode?): Int? =
    rPr?.attr("baseline")?.toIntOrNull()
