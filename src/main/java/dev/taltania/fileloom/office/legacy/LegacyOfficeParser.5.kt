package dev.taltania.fileloom.office.legacy

object LegacyOfficeParser {
    // Returns the foreground palette index of an XF fill, or null when the fill pattern is empty.
    private fun biffXfFillForegroundIndex(
        additionalPaletteOptions: Int,
        fillPaletteOptions: Int,
    ): Int? {
        // The pattern occupies the top six bits, 26 to 31; ushr keeps a set sign bit from
        // spreading, so 0x04000000 yields pattern 1.
        val fillPattern = (additionalPaletteOptions ushr 26) and 0x3F
        // An empty pattern means no fill, so any foreground index stored alongside it is ignored.
        if (fillPattern == 0) {
            return null
        }
        // Only the low seven bits are kept, giving 0..127, which can fall outside the mapped
        // range.
        return fillPaletteOptions and 0x7F
    }

    // Maps a BIFF indexed palette entry to its RGB hex string.
    private fun biffIndexedColorRgb(index: Int): String? =
        when (index) {
            // Only indices 8 through 63 are mapped; anything else, including index values above
            // 63, yields null.
            8 -> "000000"
            9 -> "FFFFFF"
            10 -> "FF0000"
            11 -> "00FF00"
            12 -> "0000FF"
            13 -> "FFFF00"
            14 -> "FF00FF"
            15 -> "00FFFF"
            16 -> "800000"
            17 -> "008000"
            18 -> "000080"
            19 -> "808000"
            20 -> "800080"
            21 -> "008080"
            22 -> "C0C0C0"
            23 -> "808080"
            24 -> "9999FF"
            25 -> "993366"
            26 -> "FFFFCC"
            27 -> "CCFFFF"
            28 -> "660066"
            29 -> "FF8080"
            30 -> "0066CC"
            31 -> "CCCCFF"
            32 -> "000080"
            33 -> "FF00FF"
            34 -> "FFFF00"
            35 -> "00FFFF"
            36 -> "800080"
            37 -> "800000"
            38 -> "008080"
            39 -> "0000FF"
            40 -> "00CCFF"
            41 -> "CCFFFF"
            42 -> "CCFFCC"
            43 -> "FFFF99"
            44 -> "99CCFF"
            45 -> "FF99CC"
            46 -> "CC99FF"
            47 -> "FFCC99"
            48 -> "3366FF"
            49 -> "33CCCC"
            50 -> "99CC00"
            51 -> "FFCC00"
            52 -> "FF9900"
            53 -> "FF6600"
            54 -> "666699"
            55 -> "969696"
            56 -> "003366"
            57 -> "339966"
            58 -> "003300"
            59 -> "333300"
            60 -> "993300"
            61 -> "993366"
            62 -> "333399"
            63 -> "333333"
            else -> null
        }
}
