package dev.taltania.fileloom.office.ooxml

/**
 * DrawingML color scheme map. Each slot (`dk1`, `dk2`, `lt1`, `lt2`, `accent1`…`accent6`,
 * `hlink`, `folHlink`) maps to a resolved uppercase 6-hex color string (`RRGGBB`).
 *
 * Built from `a:clrScheme` under `a:themeElements`, falling back to
 * `<a:sysClr>` nodes for slots that the theme leaves system-derived
 * (`windowText` / `window`).
 */
class OoxmlColorScheme private constructor(private val colors: Map<String, String>) {
    val isEmpty: Boolean get() = colors.isEmpty()

    /**
     * Resolve a `a:schemeClr` value (e.g. `accent1`, `tx1`, `bg1`, plus the
     * `dk1`/`lt1` slot names). `colorMap` remaps names to slots; without an
     * entry, `tx1` / `tx2` / `bg1` / `bg2` resolve to the canonical DrawingML
     * mapping.
     */
    fun schemeColor(name: String, colorMap: Map<String, String> = emptyMap()): String? {
        // A colorMap entry wins over the default aliases. Without one, bg1 reads lt1 and tx1 reads
        // dk1.
        val mapped = colorMap[name] ?: when (name) {
            "bg1" -> "lt1"
            "bg2" -> "lt2"
            "tx1" -> "dk1"
            "tx2" -> "dk2"
            else -> name
        }
        // If the mapped slot is absent, the literal name is tried as a slot.
        return colors[mapped] ?: colors[name]
    }

    /**
     * Resolve an XLSX `<fgColor theme="N">` index (0..11). Indices map to the
     * theme's clrScheme slots in the order:
     *
     * 0=lt1, 1=dk1, 2=lt2, 3=dk2, 4=accent1.., 10=hlink, 11=folHlink.
     */
    fun xlsxThemeColor(index: Int): String? = when (index) {
        0 -> colors["lt1"]
        1 -> colors["dk1"]
        2 -> colors["lt2"]
        3 -> colors["dk2"]
        in 4..9 -> colors["accent${index - 3}"]
        10 -> colors["hlink"]
        11 -> colors["folHlink"]
        else -> null
    }

    companion object {
        /** Empty scheme. `schemeColor` / `xlsxThemeColor` return null on empty. */
        val empty: OoxmlColorScheme = OoxmlColorScheme(emptyMap())

        /**
         * Parse the `a:clrScheme` child of `a:themeElements`. Tolerant of missing
         * slots; slots without a 6-digit color are skipped.
         */
        fun parse(themeXml: XmlNode?): OoxmlColorScheme {
            // A missing theme or clrScheme yields the shared empty scheme.
            val clrScheme =
                themeXml
                    ?.descendant("themeElements", "clrScheme")
                    ?: return empty
            val out = HashMap<String, String>()
            clrScheme.children.forEach { slot ->
                val srgb =
                    slot.child("srgbClr")?.attr("val")
                        ?: slot.child("sysClr")?.let { sys ->
                            sys.attr("lastClr")
                                ?: sys.attr("val")?.let(SystemColors::get)
                        }
                // lastClr is preferred over the system name. Stored values are uppercased, and a
                // later slot with the same name overwrites an earlier one.
                if (srgb != null && srgb.length == 6) out[slot.name] = srgb.uppercase()
            }
            return OoxmlColorScheme(out)
        }

        /** System color names used by `a:sysClr` slots. */
        private val SystemColors: Map<String, String> =
            mapOf(
                "windowText" to "000000",
                "window" to "FFFFFF",
            )
    }
}
