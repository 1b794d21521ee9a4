package dev.taltania.fileloom.office.ooxml

/**
 * Resolve DrawingML color nodes (`a:srgbClr` / `a:schemeClr` / `a:sysClr` /
 * `a:scrgbClr` / `a:prstClr` + the common `a:lumMod` / `a:lumOff` / `a:tint` /
 * `a:shade` / `a:alpha` modifiers) to an uppercase hex color string: `RRGGBB`,
 * or `AARRGGBB` when an alpha modifier makes the color translucent.
 */
object OoxmlColorResolver {
    /**
     * Resolve a DrawingML color container. [container] is the parent that
     * normally holds one color child such as `a:solidFill`, `a:fontRef/a:schemeClr`,
     * or `p:tcStyle/a:schemeClr`.
     */
    fun resolveColorChild(
        container: XmlNode?,
        scheme: OoxmlColorScheme,
        colorMap: Map<String, String> = emptyMap(),
    ): String? {
        if (container == null) return null
        // The first child that resolves to a color wins; unresolvable children are skipped.
        container.children.forEach { child ->
            val base = when (child.name) {
                "srgbClr" -> child.attr("val")?.takeIf { it.length == 6 }
                "schemeClr" -> child.attr("val")?.let { scheme.schemeColor(it, colorMap) }
                "sysClr" -> child.attr("lastClr") ?: when (child.attr("val")) {
                    "windowText" -> "000000"
                    "window" -> "FFFFFF"
                    else -> null
                }
                "scrgbClr" -> resolveScrgbColor(child)
                "prstClr" -> child.attr("val")?.let { PresetColors[it] }
                else -> null
            } ?: return@forEach
            return applyTransforms(base, child)
        }
        return null
    }

    /**
     * Resolve a shape fill to a hex string, or null when the shape has
     * `noFill` or none of `solidFill` / `gradFill`.
     */
    fun resolveFill(
        spPrLike: XmlNode?,
        scheme: OoxmlColorScheme,
        colorMap: Map<String, String> = emptyMap(),
    ): String? {
        if (spPrLike == null) return null
        // noFill is checked first, so it wins over a solidFill or gradFill in the same node.
        if (spPrLike.child("noFill") != null) return null
        spPrLike.child("solidFill")
            ?.let { return resolveColorChild(it, scheme, colorMap) }
        // gradFill — take the first stop only.
        val gradFill = spPrLike.child("gradFill")
        if (gradFill != null) {
            // A gradient without stops gives a null stop, and so a null fill.
            val firstStop = gradFill.child("gsLst")?.children("gs")?.firstOrNull()
            return resolveColorChild(firstStop, scheme, colorMap)
        }
        return null
    }

    /**
     * Walk the modifier children of [colorNode] and apply each to [rgb]. Each
     * modifier scales or shifts the channels by an amount encoded as
     * an int (`val` attribute, in 1/1000 % of full range, so `100000` = 100 %).
     * Modifiers run in document order.
     */
    private fun applyTransforms(rgb: String, colorNode: XmlNode): String {
        if (colorNode.children.isEmpty()) return rgb.uppercase()
        // A base whose pairs are not hex is returned as given, unmodified and not uppercased.
        var r = rgb.substring(0, 2).toIntOrNull(16) ?: return rgb
        var g = rgb.substring(2, 4).toIntOrNull(16) ?: return rgb
        var b = rgb.substring(4, 6).toIntOrNull(16) ?: return rgb
        var alpha = 255

        // Apply the same transform to R, G and B, clamping each to 0..255.
        fun mapChannels(transform: (Int) -> Int) {
            // Each result is truncated toward zero before clamping, so 159.75 becomes 159.
            r = transform(r).coerceIn(0, 255)
            g = transform(g).coerceIn(0, 255)
            b = transform(b).coerceIn(0, 255)
        }

        // Modifiers apply in order: lumMod 75000 then lumOff 25000 takes channel 128 to 96, then
        // 159 (9F). Reversed, it gives 143.
        colorNode.children.forEach { mod ->
            val v = mod.attr("val")?.toIntOrNull() ?: return@forEach
            // val is in 1/1000 percent, so 75000 becomes 0.75. A modifier without an integer val
            // is skipped.
            val scale = v / 100000f
            when (mod.name) {
                "lumMod" -> mapChannels { (it * scale).toInt() }
                "lumOff" -> mapChannels { (it + 255 * scale).toInt() }
                "tint" -> mapChannels { (it * scale + 255 * (1 - scale)).toInt() }
                // shade is currently rendered as a luminance reduction
                "shade" -> mapChannels { (it * scale).toInt() }
                "alpha" -> alpha = (255 * scale).toInt().coerceIn(0, 255)
                else -> Unit
            }
        }
        val out = "%02X%02X%02X".format(r, g, b)
        // Only translucent colors carry the AA prefix; alpha 100000 or more yields plain RRGGBB.
        return if (alpha < 255) "%02X%s".format(alpha, out) else out
    }

    /** Apply an XLSX `tint` rule (-1.0..1.0). Negative scales toward black,
     * positive scales toward white. */
    fun applyXlsxTint(rgb: String, tint: Double): String {
        // Zero returns the input unchanged. Tint 0.5 on 80 gives 128 + 127 × 0.5 = 191 (BF); tint
        // -0.25 gives 96.
        if (tint == 0.0) return rgb
        fun scale(c: Int): Int {
            val v = if (tint > 0) c + (255 - c) * tint else c * (1 + tint)
            return v.toInt().coerceIn(0, 255)
        }
        return listOf(rgb.substring(0, 2), rgb.substring(2, 4), rgb.substring(4, 6))
            .map { it.toIntOrNull(16)?.let(::scale) ?: return rgb }
            .let { (r, g, b) -> "%02X%02X%02X".format(r, g, b) }
    }

    // ---------- Internals ----------

    private fun resolveScrgbColorChannel(colorNode: XmlNode, name: String): Int? {
        val raw = colorNode.attr(name)?.toIntOrNull() ?: return null
        // Values up to 100 count as whole percent and larger ones as 1/1000 percent, so 50 and
        // 50000 both give 127.
        val percent = if (raw <= 100) raw.toFloat() / 100f else raw.toFloat() / 100000f
        return (255 * percent).toInt().coerceIn(0, 255)
    }

    private fun resolveScrgbColor(colorNode: XmlNode): String? {
        // Every channel must parse, or the color is null and resolveColorChild tries the next
        // child.
        val r = resolveScrgbColorChannel(colorNode, "r") ?: return null
        val g = resolveScrgbColorChannel(colorNode, "g") ?: return null
        val b = resolveScrgbColorChannel(colorNode, "b") ?: return null
        return "%02X%02X%02X".format(r, g, b)
    }

    /**
     * Subset of CSS / OOXML preset colors we render directly. Anything outside
     * this table resolves to null.
     */
    private val PresetColors: Map<String, String> =
        mapOf(
            "black" to "000000",
            "white" to "FFFFFF",
            "red" to "FF0000",
            "green" to "008000",
            "blue" to "0000FF",
            "yellow" to "FFFF00",
            "cyan" to "00FFFF",
            "magenta" to "FF00FF",
            "gray" to "808080",
            "darkGray" to "404040",
            "lightGray" to "D3D3D3",
            "orange" to "FFA500",
        )
}
