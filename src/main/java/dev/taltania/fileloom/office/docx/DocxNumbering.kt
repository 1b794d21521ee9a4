/*
 * Reads abstract list definitions and num-to-abstract links once from the numbering XML, then
 * hands out list markers one call at a time. Bullet levels map to a glyph, and 'none' levels yield
 * an empty string. Any other level advances a counter for its numId and level, clears the deeper
 * levels and fills in the level's template. Counters persist across calls, so nextMarker must be
 * called in document order.
 */
package dev.taltania.fileloom.office.docx

import dev.taltania.fileloom.office.ooxml.XmlNode

/**
 * Resolves list markers from `numbering.xml`: bullets render as glyphs, ordered
 * levels are numbered sequentially per `numId`/`ilvl` with the abstract level's
 * `lvlText` template applied.
 */
internal class DocxNumbering(numberingXml: XmlNode?) {
    private data class LevelDef(val format: String, val template: String)

    /**
     * Maps each abstractNumId to its level definitions, keyed by ilvl.
     */
    private val abstractLevels = HashMap<String, Map<Int, LevelDef>>()
    private val numIdToAbstract = HashMap<String, String>()
    /**
     * A missing key means that list level has not been counted yet.
     */
    private val counters = HashMap<String, Int>() // key "numId:ilvl"

    init {
        numberingXml?.children("abstractNum")?.forEach { abstractNum ->
            val id = abstractNum.attr("abstractNumId") ?: return@forEach
            // Levels without a numeric ilvl are skipped. A missing numFmt defaults to bullet and a
            // missing lvlText to the bullet glyph.
            val levels = HashMap<Int, LevelDef>()
            abstractNum.children("lvl").forEach { lvl ->
                val ilvl = lvl.attr("ilvl")?.toIntOrNull() ?: return@forEach
                levels[ilvl] = LevelDef(
                    format = lvl.child("numFmt")?.attr("val") ?: "bullet",
                    template = lvl.child("lvlText")?.attr("val") ?: "•",
                )
            }
            // A repeated abstractNumId replaces the earlier definition.
            abstractLevels[id] = levels
        }
        numberingXml?.children("num")?.forEach { num ->
            val numId = num.attr("numId") ?: return@forEach
            // A num without an abstractNumId child is ignored, so its markers fall back to the
            // plain bullet.
            val abstractId = num.child("abstractNumId")?.attr("val") ?: return@forEach
            numIdToAbstract[numId] = abstractId
        }
    }

    fun nextMarker(numId: String, level: Int): String {
        val levels = numIdToAbstract[numId]?.let { abstractLevels[it] }
        // An unknown numId or level yields the default bullet without touching any counter.
        val def = levels?.get(level) ?: return "•"
        if (def.format == "bullet") {
            // A template that is blank or holds a placeholder falls back to the default bullet.
            return if (def.template.isNotBlank() && !def.template.contains('%')) {
                bulletGlyph(def.template)
            } else {
                "•"
            }
        }
        if (def.format == "none") return ""

        val key = "$numId:$level"
        // The first call for a key yields 1, then 2, 3 and so on.
        val count = (counters[key] ?: 0) + 1
        counters[key] = count
        // Reset deeper levels when an ancestor advances.
        counters.keys
            .filter { it.startsWith("$numId:") && it.substringAfter(':').toInt() > level }
            .forEach { counters.remove(it) }

        val rendered = formatNumber(def.format, count)
        // Each %N placeholder is replaced with level N-1's current number in that level's format,
        // so "%1.%2" under item two reads "2.1"; a level not yet counted shows 1.
        val sequence = def.template
            .replace(Regex("%(\\d)")) {
                // Placeholder digits are 1-based, so %1 reads level 0's counter, which this call
                // has already advanced if it is the current level.
                val placeholderLevel = it.groupValues[1].toInt() - 1
                formatNumber(levels[placeholderLevel]?.format.orEmpty(), counters["$numId:$placeholderLevel"] ?: 1)
            }
        // A blank template renders the number with a trailing dot, so a count of 3 becomes "3.".
        return if (sequence.isBlank()) "$rendered." else sequence
    }

    /**
     * The listed symbol-font and middle-dot characters map to the standard bullet and 'o' to a
     * hollow one. Any other template keeps its first two characters.
     */
    private fun bulletGlyph(template: String): String = when (template.firstOrNull()) {
        '\uF0B7', '\uF0A7', '·' -> "•"
        'o' -> "◦"
        else -> template.take(2)
    }

    /**
     * Unknown formats, decimal included, print as plain digits.
     */
    private fun formatNumber(format: String, value: Int): String = when (format) {
        "lowerLetter" -> letterFor(value).lowercase()
        "upperLetter" -> letterFor(value)
        "lowerRoman" -> romanFor(value).lowercase()
        "upperRoman" -> romanFor(value)
        else -> value.toString()
    }

    /**
     * Bijective base 26: 1 is A, 26 is Z, and 27 is AA (v drops to 26, giving A with quotient 1,
     * then 0 gives A again). Zero or less gives an empty string.
     */
    private fun letterFor(value: Int): String {
        val sb = StringBuilder()
        var v = value
        while (v > 0) {
            v -= 1
            sb.insert(0, ('A' + v % 26))
            v /= 26
        }
        return sb.toString()
    }

    private fun romanFor(value: Int): String {
        // Values outside 1..3999 fall back to decimal digits.
        if (value <= 0 || value >= 4000) return value.toString()
        val map = listOf(
            1000 to "M", 900 to "CM", 500 to "D", 400 to "CD", 100 to "C", 90 to "XC",
            50 to "L", 40 to "XL", 10 to "X", 9 to "IX", 5 to "V", 4 to "IV", 1 to "I",
        )
        var v = value
        val sb = StringBuilder()
        // Greedy subtraction from the largest pair down, so 1994 becomes M, CM, XC, IV, which
        // reads MCMXCIV.
        for ((n, s) in map) {
            while (v >= n) { sb.append(s); v -= n }
        }
        return sb.toString()
    }
}
