/*
 * Turns a WordprocessingML package into a DocxDocument: parse opens the package, requires the
 * document part and its body, and hands the body to a fresh ParseRun. ParseRun loads
 * relationships, theme, styles and numbering when it is constructed, then walks blocks, paragraphs
 * and runs recursively. Throughout that walk it shares mutable counters for characters and image
 * bytes, a truncation flag and a warning set. Run formatting is built by layering RunProps:
 * document defaults, then the paragraph style chain, then the run's character style, then direct
 * properties, with DocxStyleSheet caching each style's resolved chain. Tables, nested tables and
 * text boxes all go through parseParagraph, so they count against the same limits and counters.
 */
package dev.taltania.fileloom.office.docx

import dev.taltania.fileloom.office.OfficeLiteException
import dev.taltania.fileloom.office.OfficeLiteLimits
import dev.taltania.fileloom.office.ooxml.OoxmlColorScheme
import dev.taltania.fileloom.office.ooxml.OoxmlPackage
import dev.taltania.fileloom.office.ooxml.XmlNode
import java.io.File

/**
 * Parses `word/document.xml` (WordprocessingML) into a [DocxDocument]: the body's block
 * children flattened through content-control/`customXml`/`ins` wrappers, paragraphs with
 * resolved heading levels (via [DocxStyleSheet]), alignment, indentation, spacing, line
 * spacing and [DocxNumbering] list markers; run formatting from direct `w:rPr` over the
 * character style, the paragraph style chain and `docDefaults`; inline `w:t`/`w:tab`/
 * `w:br`/`w:cr`; hyperlinks resolved through document relationships or anchors;
 * embedded raster images (PNG/JPEG/GIF/BMP, capped per image and in aggregate);
 * text boxes; tables with `gridSpan`/`vMerge`, cell shading and column widths.
 * Vector images and legacy objects without a text box are skipped with a warning.
 * The text [limits] (characters, blocks) truncate the output and set
 * [DocxDocument.truncated]; a missing `document.xml` or body fails hard.
 */
internal class DocxParser(private val limits: OfficeLiteLimits) {

    /**
     * A new ParseRun per call keeps counters and warnings from carrying over between files; `use`
     * closes the package whether parsing returns or throws.
     */
    fun parse(file: File): DocxDocument {
        OoxmlPackage(file, limits).use { pkg ->
            val document = pkg.readXml(DocumentPart)
                ?: throw OfficeLiteException("Missing $DocumentPart; not a WordprocessingML package")
            val body = document.child("body")
                ?: throw OfficeLiteException("WordprocessingML document has no body")
            return ParseRun(pkg).parseBody(body)
        }
    }

    /**
     * Null means "not set at this level", so overlay can tell an explicit false from an absent
     * value.
     */
    private data class RunProps(
        val bold: Boolean? = null,
        val italic: Boolean? = null,
        val underline: Boolean? = null,
        val strikethrough: Boolean? = null,
        val sizeHalfPoints: Int? = null,
        val colorRgb: String? = null,
    ) {
        /**
         * Each non-null field of over wins; a null keeps this value. Example: base bold=true
         * overlaid with bold=false gives false, but overlaid with bold=null stays true.
         */
        fun overlay(over: RunProps): RunProps =
            copy(
                bold = over.bold ?: bold,
                italic = over.italic ?: italic,
                underline = over.underline ?: underline,
                strikethrough = over.strikethrough ?: strikethrough,
                sizeHalfPoints = over.sizeHalfPoints ?: sizeHalfPoints,
                colorRgb = over.colorRgb ?: colorRgb,
            )

        companion object {
            val Empty = RunProps()
        }
    }

    /** Resolved WordprocessingML style system: style inheritance, document defaults,
     *  heading levels, and the theme color scheme for `w:themeColor` refs. */
    private class DocxStyleSheet(stylesXml: XmlNode?, private val theme: OoxmlColorScheme) {
        /**
         * Falls back to Empty when there is no styles part or no docDefaults/rPrDefault/rPr path.
         */
        val docDefaults: RunProps =
            stylesXml?.descendant("docDefaults", "rPrDefault", "rPr")?.let { runPropsOf(it, theme) }
                ?: RunProps.Empty
        /**
         * Paragraph style ids mapped to levels 1..9. A "heading N" name is preferred over
         * outlineLvl+1; for example, outlineLvl val 0 alone gives level 1.
         */
        val headingLevels: Map<String, Int>

        /**
         * Holds the merged chain for each requested id, without any base applied.
         */
        private val effectiveCache = HashMap<String, RunProps>()
        /**
         * Only styles that have an rPr element get an entry here.
         */
        private val styleRunProps = HashMap<String, RunProps>()
        /**
         * Maps a style id to its basedOn parent id.
         */
        private val styleBasedOn = HashMap<String, String>()

        init {
            val headings = HashMap<String, Int>()
            // Styles without a styleId are skipped entirely. A name of "heading 0" yields 0, which
            // is not null, so outlineLvl is not consulted and the 1..9 check then leaves the style
            // without a level.
            stylesXml?.children("style")?.forEach { style ->
                val id = style.attr("styleId") ?: return@forEach
                style.child("rPr")?.let { styleRunProps[id] = runPropsOf(it, theme) }
                style.child("basedOn")?.attr("val")?.let { styleBasedOn[id] = it }
                if (style.attr("type") == "paragraph") {
                    val name = style.child("name")?.attr("val").orEmpty().lowercase()
                    val fromName = Regex("""^heading (\d)$""").find(name)?.groupValues?.get(1)?.toIntOrNull()
                    val fromOutline = style.descendant("pPr", "outlineLvl")?.attr("val")?.toIntOrNull()?.plus(1)
                    val level = (fromName ?: fromOutline)?.takeIf { it in 1..9 }
                    if (level != null) headings[id] = level
                }
            }
            headingLevels = headings
        }

        /** Inherited run formatting for style [styleId] (cycle-safe). */
        fun effectiveRunProps(styleId: String?, base: RunProps = docDefaults): RunProps {
            if (styleId == null) return base
            // A cache hit still overlays onto the caller's base, because callers pass different
            // bases (docDefaults or Empty).
            effectiveCache[styleId]?.let { return base.overlay(it) }
            val chain = mutableListOf<String>()
            var current: String? = styleId
            // The walk stops on a repeated id, a missing parent or 16 entries; for example, A
            // basedOn B basedOn A gives the chain [A, B].
            while (current != null && current !in chain && chain.size < 16) {
                chain.add(current)
                current = styleBasedOn[current]
            }
            var merged = RunProps.Empty
            for (id in chain.asReversed()) {
                styleRunProps[id]?.let { merged = merged.overlay(it) }
            }
            // Cached per requested id without the base. The styles are read once in init, so
            // cached results stay valid.
            effectiveCache[styleId] = merged
            return base.overlay(merged)
        }

        companion object {
            /**
             * Each field stays null when its element is absent. A `u` element without val counts
             * as underlined, and val "none" turns underline off. Sizes outside 2..400 half-points
             * are dropped.
             */
            fun runPropsOf(rPr: XmlNode?, theme: OoxmlColorScheme): RunProps {
                if (rPr == null) return RunProps.Empty
                return RunProps(
                    bold = rPr.toggleOrNull("b"),
                    italic = rPr.toggleOrNull("i"),
                    underline = rPr.child("u")?.let { (it.attr("val") ?: "single") != "none" },
                    strikethrough = rPr.toggleOrNull("strike"),
                    sizeHalfPoints = rPr.child("sz")?.attr("val")?.toIntOrNull()?.takeIf { it in 2..400 },
                    colorRgb = resolveColor(rPr.child("color"), theme),
                )
            }

            /**
             * A present element with no val means on; val 0, false, none or off means off; any
             * other val means on.
             */
            private fun XmlNode.toggleOrNull(name: String): Boolean? {
                val node = child(name) ?: return null
                return node.attr("val")?.let { it !in setOf("0", "false", "none", "off") } ?: true
            }

            /**
             * A six-character direct val wins, uppercased. Otherwise themeColor is looked up in
             * the scheme, then tint and shade are applied in that order. Example: tint "99" gives
             * 153/255 = 0.6, so channel 64 becomes 64*0.6 + 255*0.4 = 140. Shade "80" gives about
             * 0.502, so channel 200 becomes 100.
             */
            private fun resolveColor(color: XmlNode?, theme: OoxmlColorScheme): String? {
                if (color == null) return null
                val direct = color.attr("val")
                if (direct != null && direct.length == 6 && direct != "auto") return direct.uppercase()
                val themeName = color.attr("themeColor") ?: return null
                var hex = theme.schemeColor(themeName) ?: return null
                color.attr("themeTint")?.toIntOrNull(16)?.let { tint ->
                    val t = tint / 255f
                    hex = hex.mapHex { (it * t + 255 * (1 - t)).toInt() }
                }
                color.attr("themeShade")?.toIntOrNull(16)?.let { shade ->
                    val s = shade / 255f
                    hex = hex.mapHex { (it * s).toInt() }
                }
                return hex
            }

            /** Applies [transform] to each RGB channel; an unparsable value is returned unchanged. */
            private fun String.mapHex(transform: (Int) -> Int): String {
                // `return this` inside the inline map lambda returns from mapHex itself, so one
                // bad channel leaves the whole string unchanged.
                val channels = listOf(substring(0, 2), substring(2, 4), substring(4, 6))
                    .map { it.toIntOrNull(16) ?: return this }
                    .map { transform(it).coerceIn(0, 255) }
                return "%02X%02X%02X".format(channels[0], channels[1], channels[2])
            }
        }
    }

    /**
     * An inner class, so it reads the outer limits. Fields initialise in declaration order: theme
     * must come before styles, which needs it.
     */
    private inner class ParseRun(private val pkg: OoxmlPackage) {
        private val warnings = LinkedHashSet<String>()
        private val relationships = pkg.relationships(DocumentPart)
        private val theme =
            try {
                OoxmlColorScheme.parse(pkg.readXml(ThemePart))
            } catch (e: OfficeLiteException) {
                OoxmlColorScheme.empty
            }
        private val styles = DocxStyleSheet(pkg.readXml(StylesPart), theme)
        private val numbering = DocxNumbering(pkg.readXml(NumberingPart))
        /**
         * totalChars, totalImageBytes and truncated are shared by every nested parse, including
         * tables and text boxes.
         */
        private var totalChars = 0
        private var totalImageBytes = 0
        private var truncated = false

        fun parseBody(body: XmlNode): DocxDocument {
            val blocks = mutableListOf<DocxBlock>()
            collectBlocks(body, blocks)
            return DocxDocument(blocks, truncated, warnings.toList())
        }

        /**
         * The limits are checked before each child. When they are hit, truncated is set and
         * recursion unwinds, because each enclosing loop rechecks on its next child. Elements not
         * listed in the when, such as section properties, are ignored.
         */
        private fun collectBlocks(container: XmlNode, blocks: MutableList<DocxBlock>) {
            for (node in container.children) {
                if (blocks.size >= limits.maxWordBlocks || totalChars >= limits.maxTextChars) {
                    truncated = true
                    return
                }
                when (node.name) {
                    "p" -> blocks.add(parseParagraph(node))
                    "tbl" -> blocks.add(parseTable(node))
                    in BlockContainers -> collectBlocks(node, blocks)
                }
            }
        }

        /**
         * baseProps is docDefaults overlaid with the paragraph style chain; every run in the
         * paragraph builds on it.
         */
        private fun parseParagraph(p: XmlNode): DocxParagraph {
            val pPr = p.child("pPr")
            val styleId = pPr?.child("pStyle")?.attr("val")
            val format = parseParagraphFormat(pPr, styleId)
            val baseProps = styles.effectiveRunProps(styleId)
            val inlines = mutableListOf<DocxInline>()
            collectInlines(p, inlines, baseProps, hyperlink = null)
            return DocxParagraph(mergeRuns(inlines), format)
        }

        /**
         * A nested hyperlink whose target cannot be resolved inherits the enclosing link.
         */
        private fun collectInlines(container: XmlNode, into: MutableList<DocxInline>, baseProps: RunProps, hyperlink: String?) {
            for (node in container.children) {
                when (node.name) {
                    "r" -> parseRun(node, into, baseProps, hyperlink)
                    in InlineContainers -> {
                        val link = if (node.name == "hyperlink") resolveHyperlink(node) ?: hyperlink else hyperlink
                        collectInlines(node, into, baseProps, link)
                    }
                }
            }
        }

        /**
         * An id takes precedence over anchor. An id with no matching relationship gives null even
         * if an anchor is present. An anchor "x" becomes "#x".
         */
        private fun resolveHyperlink(node: XmlNode): String? {
            val relId = node.attr("id")
            if (relId != null) return relationships[relId]?.target
            val anchor = node.attr("anchor")
            return anchor?.let { "#$it" }
        }

        /**
         * Pending text is flushed before each drawing or object so inline order matches the XML.
         * The style is resolved once for the whole run.
         */
        private fun parseRun(run: XmlNode, into: MutableList<DocxInline>, baseProps: RunProps, hyperlink: String?) {
            val style = resolveRunStyle(run.child("rPr"), baseProps, hyperlink)
            val text = StringBuilder()
            for (node in run.children) {
                when (node.name) {
                    "t" -> text.append(node.text)
                    "tab" -> text.append('\t')
                    "br", "cr" -> text.append('\n')
                    "noBreakHyphen" -> text.append('-')
                    "drawing" -> {
                        flushText(text, style, into)
                        parseDrawingContent(node, baseProps, into)
                    }
                    "object", "pict" -> {
                        flushText(text, style, into)
                        val textBox = parseTextBox(node, baseProps)
                        if (textBox != null) into.add(textBox) else warnings.add("Legacy embedded object skipped")
                    }
                }
            }
            flushText(text, style, into)
        }

        private fun resolveRunStyle(rPr: XmlNode?, baseProps: RunProps, hyperlink: String?): DocxRunStyle {
            // The character style is resolved over Empty because baseProps already carries
            // docDefaults and the paragraph chain. Priority is paragraph base, then character
            // style, then direct rPr.
            val rStyleProps = rPr?.child("rStyle")?.attr("val")?.let { styles.effectiveRunProps(it, RunProps.Empty) } ?: RunProps.Empty
            val props = baseProps.overlay(rStyleProps).overlay(DocxStyleSheet.runPropsOf(rPr, theme))
            val vertAlign = rPr?.child("vertAlign")?.attr("val")
            return DocxRunStyle(
                bold = props.bold == true,
                italic = props.italic == true,
                underline = props.underline == true || hyperlink != null,
                strikethrough = props.strikethrough == true,
                superscript = vertAlign == "superscript",
                subscript = vertAlign == "subscript",
                fontSizeHalfPoints = props.sizeHalfPoints,
                colorRgb = props.colorRgb,
                highlightRgb = rPr?.child("highlight")?.attr("val")?.let { HighlightColors[it] }
                    ?: rPr?.child("shd")?.attr("fill")?.takeIf { it.length == 6 && it != "auto" }?.uppercase(),
                hyperlink = hyperlink,
            )
        }

        /**
         * Text is cut to the remaining character budget. Example: with a limit of 1000 and 995
         * already used, a 10-character run keeps 5 and sets truncated; later flushes keep 0 and
         * add nothing. The builder is always cleared.
         */
        private fun flushText(text: StringBuilder, style: DocxRunStyle, into: MutableList<DocxInline>) {
            if (text.isEmpty()) return
            val remaining = limits.maxTextChars - totalChars
            val value =
                if (text.length > remaining) {
                    truncated = true
                    text.substring(0, remaining.coerceAtLeast(0))
                } else {
                    text.toString()
                }
            totalChars += value.length
            if (value.isNotEmpty()) into.add(DocxTextRun(value, style))
            text.setLength(0)
        }

        /**
         * The same drawing is searched for both an image and a text box; either, both or neither
         * may be added.
         */
        private fun parseDrawingContent(drawing: XmlNode, baseProps: RunProps, into: MutableList<DocxInline>) {
            parseImage(drawing)?.let { into.add(it) }
            parseTextBox(drawing, baseProps)?.let { into.add(it) }
        }

        /**
         * Only direct paragraph children of txbxContent are read. A box whose paragraphs all have
         * no inlines returns null, which for object/pict adds the legacy warning.
         */
        private fun parseTextBox(node: XmlNode, baseProps: RunProps): DocxTextBox? {
            val content = node.firstDescendant("txbxContent") ?: return null
            val paragraphs = content.children("p").map { parseParagraph(it) }
            if (paragraphs.none { it.inlines.isNotEmpty() }) return null
            return DocxTextBox(paragraphs)
        }

        /**
         * The budget check uses bytes already consumed, so the image that crosses the total is
         * still kept, up to maxImageBytes. A null read skips silently, while an
         * OfficeLiteException adds a warning. Missing extent values become 0.
         */
        private fun parseImage(drawing: XmlNode): DocxImage? {
            val blip = drawing.firstDescendant("blip") ?: return null
            val relId = blip.attr("embed") ?: return null
            val rel = relationships[relId] ?: return null
            val partName = pkg.resolveTarget(DocumentPart, rel.target)
            if (totalImageBytes >= limits.maxTotalImageBytes) {
                warnings.add("Image budget exhausted; remaining images skipped")
                return null
            }
            val bytes =
                try {
                    pkg.readBytes(partName, limits.maxImageBytes) ?: return null
                } catch (e: OfficeLiteException) {
                    warnings.add("Oversized image skipped: $partName")
                    return null
                }
            totalImageBytes += bytes.size
            val extent = drawing.firstDescendant("extent")
            return DocxImage(
                bytes = bytes,
                widthEmu = extent?.attr("cx")?.toLongOrNull() ?: 0,
                heightEmu = extent?.attr("cy")?.toLongOrNull() ?: 0,
                contentType = contentTypeForPart(partName),
            )
        }

        /**
         * Chosen by file extension only. emf/wmf add a warning and other unknown extensions return
         * null silently.
         */
        private fun contentTypeForPart(partName: String): String? =
            when (partName.substringAfterLast('.').lowercase()) {
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "gif" -> "image/gif"
                "bmp" -> "image/bmp"
                "emf", "wmf" -> {
                    warnings.add("Unsupported vector image format: $partName")
                    null
                }
                else -> null
            }

        /**
         * Unparsable gridCol widths are dropped. parseTable itself does not check the block limit,
         * but its text still passes through flushText.
         */
        private fun parseTable(tbl: XmlNode): DocxTable {
            val columnWidths =
                tbl.child("tblGrid")?.children("gridCol")?.mapNotNull { it.attr("w")?.toIntOrNull() }
                    ?: emptyList()
            val rows =
                tbl.children("tr").mapIndexed { rowIndex, tr ->
                    val cells =
                        tr.children("tc").map { tc ->
                            val tcPr = tc.child("tcPr")
                            val vMerge = tcPr?.child("vMerge")
                            val paragraphs = mutableListOf<DocxParagraph>()
                            for (node in tc.children) collectCellParagraphs(node, paragraphs)
                            DocxTableCell(
                                paragraphs,
                                (tcPr?.child("gridSpan")?.attr("val")?.toIntOrNull() ?: 1).coerceAtLeast(1),
                                tcPr?.child("shd")?.attr("fill")?.takeIf { it.length == 6 && it != "auto" }?.uppercase(),
                                vMerge != null && (vMerge.attr("val") ?: "continue") == "continue",
                            )
                        }
                    // The first row always counts as a header, as does any row with tblHeader.
                    val isHeader = tr.descendant("trPr", "tblHeader") != null || rowIndex == 0
                    DocxTableRow(cells, isHeader)
                }
            return DocxTable(rows, columnWidths)
        }

        /**
         * A nested table's cells are flattened row by row, then cell by cell. The warning set
         * holds the message only once.
         */
        private fun collectCellParagraphs(node: XmlNode, out: MutableList<DocxParagraph>) {
            when (node.name) {
                "p" -> out.add(parseParagraph(node))
                "tbl" -> {
                    warnings.add("Nested table flattened")
                    parseTable(node).rows.forEach { row -> row.cells.forEach { cell -> out.addAll(cell.paragraphs) } }
                }
                in BlockContainers -> node.children.forEach { collectCellParagraphs(it, out) }
            }
        }

        /**
         * A heading level from the style mapping wins over the paragraph's own outlineLvl.
         */
        private fun parseParagraphFormat(pPr: XmlNode?, styleId: String?): DocxParagraphFormat {
            val heading =
                styleId?.let { styles.headingLevels[it] }
                    ?: pPr?.child("outlineLvl")?.attr("val")?.toIntOrNull()?.plus(1)?.takeIf { it in 1..9 }
            if (pPr == null) return DocxParagraphFormat(heading)
            val alignment =
                when (pPr.child("jc")?.attr("val")) {
                    "center" -> DocxAlignment.CENTER
                    "right", "end" -> DocxAlignment.END
                    "both", "distribute" -> DocxAlignment.JUSTIFY
                    else -> DocxAlignment.START
                }
            val ind = pPr.child("ind")
            val spacing = pPr.child("spacing")
            // Line spacing as a multiple of single spacing ("line" is in 240ths of a line at
            // lineRule=auto); other line rules leave it unset.
            val lineHeightMultiplier =
                spacing?.let { s ->
                    val line = s.attr("line")?.toIntOrNull()?.takeIf { it > 0 } ?: return@let null
                    val rule = s.attr("lineRule") ?: "auto"
                    if (rule == "auto") (line / 240f).coerceIn(0.6f, 4f) else null
                }
            val numPr = pPr.child("numPr")
            // ilvl defaults to 0. numbering.nextMarker is called once per paragraph that has a
            // numId, in parse order, including paragraphs in tables and text boxes.
            val ilvlForList = numPr?.child("ilvl")?.attr("val")?.toIntOrNull() ?: 0
            return DocxParagraphFormat(
                heading,
                alignment,
                (ind?.attr("left") ?: ind?.attr("start"))?.toIntOrNull() ?: 0,
                spacing?.attr("before")?.toIntOrNull() ?: 0,
                spacing?.attr("after")?.toIntOrNull() ?: 0,
                numPr?.child("numId")?.attr("val")?.let { numbering.nextMarker(it, ilvlForList) },
                ilvlForList,
                lineHeightMultiplier,
            )
        }

        /** Adjacent text runs with identical style collapse into one. */
        private fun mergeRuns(inlines: List<DocxInline>): List<DocxInline> {
            if (inlines.size < 2) return inlines
            val out = ArrayList<DocxInline>(inlines.size)
            for (inline in inlines) {
                val last = out.lastOrNull()
                if (inline is DocxTextRun && last is DocxTextRun && last.style == inline.style) {
                    out[out.size - 1] = last.copy(text = last.text + inline.text)
                } else {
                    out.add(inline)
                }
            }
            return out
        }
    }

    private companion object {
        const val DocumentPart = "word/document.xml"
        const val StylesPart = "word/styles.xml"
        const val NumberingPart = "word/numbering.xml"
        /**
         * Only this one fixed theme part path is read.
         */
        const val ThemePart = "word/theme/theme1.xml"

        /** Transparent body-level wrappers whose block children are flattened into the
         *  document flow. */
        val BlockContainers = setOf("sdt", "sdtContent", "customXml", "ins")

        /** Transparent paragraph-level wrappers whose inline children are flattened. */
        val InlineContainers = setOf("hyperlink", "ins", "smartTag", "fldSimple", "sdt", "sdtContent")

        /**
         * Named highlight values mapped to hex; names not listed give null.
         */
        val HighlightColors =
            mapOf(
                "yellow" to "FFFF00", "green" to "00FF00", "cyan" to "00FFFF",
                "magenta" to "FF00FF", "blue" to "0000FF", "red" to "FF0000",
                "darkBlue" to "00008B", "darkCyan" to "008B8B", "darkGreen" to "006400",
                "darkMagenta" to "8B008B", "darkRed" to "8B0000", "darkYellow" to "808000",
                "darkGray" to "A9A9A9", "lightGray" to "D3D3D3", "black" to "000000",
                "white" to "FFFFFF",
            )
    }
}
