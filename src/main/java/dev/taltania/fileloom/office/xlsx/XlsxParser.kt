/*
 * Turns an .xlsx package into an XlsxWorkbook of visible sheets holding cell text, cell
 * formatting, merges, column and row sizes, images and drawn shapes. parse reads workbook.xml
 * first, then the theme colors, shared strings and styles, because every sheet resolves its cells
 * by index into those lists. Each sheet part is streamed through a SheetHandler, which turns raw
 * values into display text using the style's number or date format. Its drawing part is then read
 * for anchored pictures and shapes. A warnings set, a cell budget that shrinks from sheet to sheet
 * and an image byte budget are shared across all sheets, so limits apply to the workbook as a
 * whole.
 */
package dev.taltania.fileloom.office.xlsx

import dev.taltania.fileloom.office.OfficeLiteException
import dev.taltania.fileloom.office.OfficeLiteLimits
import dev.taltania.fileloom.office.ooxml.OoxmlColorResolver
import dev.taltania.fileloom.office.ooxml.OoxmlColorScheme
import dev.taltania.fileloom.office.ooxml.OoxmlPackage
import dev.taltania.fileloom.office.ooxml.OoxmlRelationship
import dev.taltania.fileloom.office.ooxml.SecureSax
import dev.taltania.fileloom.office.ooxml.SecureSaxHandler
import dev.taltania.fileloom.office.ooxml.XmlNode
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToLong
import org.xml.sax.Attributes
import org.xml.sax.SAXException

/**
 * Parses a SpreadsheetML (.xlsx) package into [XlsxWorkbook]: sheet values, shared strings,
 * and enough number-format awareness to render dates as dates.
 */
class XlsxParser(private val limits: OfficeLiteLimits) {

    /**
     * The package is opened with use, so it is closed however parsing ends; a package without a
     * workbook part fails at once with OfficeLiteException and no partial workbook is returned.
     */
    fun parse(file: File): XlsxWorkbook = OoxmlPackage(file, limits).use { pkg ->
        val workbook = pkg.readXml(WorkbookPart)
            ?: throw OfficeLiteException("Missing xl/workbook.xml; not a SpreadsheetML package")
        // A linked set drops repeated warnings but keeps them in first-seen order, so a message
        // such as the image-budget warning, raised once per skipped image, is reported only once.
        val warnings = linkedSetOf<String>()

        // Only "1" or "true" select the 1904 date system; an absent workbookPr gives null, which
        // is not in the set, so serials are read against the 1899-12-30 epoch.
        val date1904 = workbook.child("workbookPr")?.attr("date1904") in setOf("1", "true")
        // Relationships are keyed by relationship id; the sheet loop below looks up each sheet's
        // target through this map.
        val workbookRels = pkg.relationships(WorkbookPart)
        // Theme colors feed style fonts, fills, and borders below.
        val themeColors = workbookRels.values.firstOrNull { it.type == ThemeRelType }
            ?.let { relationship ->
                try {
                    // The theme target is resolved relative to the workbook part, as relationship
                    // targets are.
                    OoxmlColorScheme.parse(pkg.readXml(pkg.resolveTarget(WorkbookPart, relationship.target)))
                } catch (e: OfficeLiteException) {
                    // A theme that fails with OfficeLiteException does not fail the workbook;
                    // colors that name theme slots then resolve to nothing.
                    null
                }
            }
            ?: OoxmlColorScheme.empty
        // Shared strings and styles are parsed before the sheet loop because SheetHandler turns
        // each cell's "s" value and style index into entries of these lists.
        val sharedStrings = parseSharedStrings(pkg, warnings)
        // Styles come after the theme because font, fill and border colors can refer to theme
        // slots.
        val styles = parseStyles(pkg, themeColors)

        val sheets = mutableListOf<XlsxSheet>()
        // The cell budget is shared: each sheet is given whatever earlier sheets left. With
        // maxSheetCells 1000 and a first sheet keeping 600 cells, the second sheet may keep 400.
        var remainingCells = limits.maxSheetCells
        var workbookTruncated = false
        // One budget object for all sheets makes the image byte limit apply to the workbook as a
        // whole, not to each sheet.
        val imageBudget = ImageBudget()

        // Sheets are taken in the order of the workbook's sheets element; a workbook without that
        // element yields no sheets and no error.
        for (sheetElement in workbook.child("sheets")?.children("sheet").orEmpty()) {
            // The fallback name counts sheets already kept, so it follows visible position: if the
            // first sheet is hidden and the next has no name, that one becomes "Sheet1".
            val name = sheetElement.attr("name") ?: "Sheet${sheets.size + 1}"
            // Hidden and very hidden sheets are not rendered.
            val state = sheetElement.attr("state")
            if (state == "hidden" || state == "veryHidden") continue
            // The sheet's relationship id is looked up in the workbook relationships; a missing id
            // and an unknown id both end here as null.
            val target = sheetElement.attr("id")?.let { relId -> workbookRels[relId]?.target }
            if (target == null) {
                warnings += "Sheet \"$name\" has no resolvable part"
                continue
            }
            // The target is resolved relative to the workbook part, which turns a relative path
            // into a package part name.
            val sheetPart = pkg.resolveTarget(WorkbookPart, target)

            // maxCells is the remaining workbook budget, not a per-sheet figure, so a late sheet
            // may get only a few cells.
            val handler = SheetHandler(
                sharedStrings = sharedStrings,
                styles = styles,
                date1904 = date1904,
                maxRows = limits.maxSheetRows,
                maxCells = remainingCells,
            )
            // The outer catch handles real parse errors only; limit aborts are caught inside,
            // before they reach it.
            try {
                // withPartStream yields null when the part is absent, and that null adds a
                // warning; the handler then stays empty and the sheet is still added with no rows.
                pkg.withPartStream(sheetPart) { input ->
                    try {
                        // SheetLimitReached is itself a SAXException, so it must be caught here,
                        // inside the stream block; otherwise the outer catch would treat a budget
                        // stop as a malformed sheet and throw away the rows already parsed.
                        SecureSax.newParser().parse(input, handler)
                    } catch (reached: SheetLimitReached) {
                        // Budget exhausted: keep what was parsed.
                    }
                } ?: warnings.add("Sheet part missing: $sheetPart")
            } catch (exception: SAXException) {
                // A malformed sheet is dropped whole, and its cells are not charged to the budget
                // because the continue skips the subtraction.
                warnings += "Sheet \"$name\" is malformed: ${exception.message}"
                continue
            }
            // cellCount counts only cells that buildCell kept, so empty unformatted cells cost
            // nothing; the row-start check can let one row go past the budget, which is why the
            // check below is <= 0.
            remainingCells -= handler.cellCount
            // The workbook stays flagged once any sheet is truncated.
            workbookTruncated = workbookTruncated || handler.truncated

            // Drawings are read after the cell stream because the drawing relationship id is only
            // known once the handler has passed the sheet's drawing element.
            val imageParts = parseSheetDrawings(pkg, sheetPart, handler.drawingRelId, warnings, themeColors, imageBudget)
            sheets += XlsxSheet(
                name = name,
                rows = handler.rows,
                columnWidths = handler.columnWidths,
                columnStyles = handler.columnStyles,
                mergedRanges = handler.mergedRanges,
                images = imageParts.images,
                shapes = imageParts.shapes,
                dimension = handler.dimension,
                defaultColumnWidthChars = handler.defaultColumnWidthChars,
                defaultRowHeightPoints = handler.defaultRowHeightPoints,
                truncated = handler.truncated,
            )

            // Once the budget is spent, later sheets are not read at all and the workbook counts
            // as truncated, even if this sheet ended exactly at the limit without being cut.
            if (remainingCells <= 0) {
                workbookTruncated = true
                break
            }
        }

        // Warnings are copied into a list so the result does not keep the mutable set.
        XlsxWorkbook(
            sheets = sheets,
            truncated = workbookTruncated,
            warnings = warnings.toList(),
        )
    }

    /**
     * A missing shared-strings part leaves the list empty. A truncated or malformed part keeps the
     * strings read before the stop, and cells that point past the end later render as empty text.
     */
    private fun parseSharedStrings(pkg: OoxmlPackage, warnings: MutableSet<String>): List<String> {
        // The shared-string cap comes from the limits object, apart from the sheet cell budget.
        val handler = SharedStringsHandler(limits.maxSharedStrings)
        try {
            pkg.withPartStream(SharedStringsPart) { input ->
                try {
                    SecureSax.newParser().parse(input, handler)
                } catch (abort: SheetLimitReached) {
                    // Truncation is reported once here; the strings collected up to the limit are
                    // still returned.
                    warnings.add("Shared string table truncated")
                }
            }
        } catch (e: SAXException) {
            // A malformed table is not fatal: the handler still holds the strings completed before
            // the error.
            warnings += "Shared string table is malformed: ${e.message}"
        }
        return handler.strings
    }

    /** Collects shared strings in document order, including rich-text runs within one `si`. */
    private class SharedStringsHandler(private val maxStrings: Int) : SecureSaxHandler() {
        /**
         * Position in this list is the shared-string index that cells of type "s" carry in their
         * value.
         */
        val strings = mutableListOf<String>()
        /**
         * Collects the text of every t run inside the current si, so a rich-text string with
         * several runs becomes one entry.
         */
        private val current = StringBuilder()
        private var inString = false
        /**
         * True only between the start and end of a t element that counts as cell text.
         */
        private var inText = false
        /**
         * A depth counter rather than a flag, so text stays excluded while inside any phonetic
         * element, at any nesting.
         */
        private var phoneticDepth = 0

        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
            // Matching uses the local name when the parser supplies one and the qualified name
            // otherwise; an element with neither is ignored.
            when (localName ?: qName ?: return) {
                "si" -> {
                    inString = true
                    // Each si starts from an empty buffer, so text never carries over between
                    // strings.
                    current.clear()
                }
                // rPh/phoneticPr hold pronunciation ruby annotations, not cell text.
                "rPh", "phoneticPr" -> phoneticDepth++
                "t" -> if (inString && phoneticDepth == 0) inText = true
            }
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            when (localName ?: qName ?: return) {
                "si" -> {
                    // Every si adds an entry, even an empty one, which keeps list positions equal
                    // to the indexes cells use.
                    strings += current.toString()
                    inString = false
                    // The limit is checked after adding, so when the abort fires the list holds
                    // exactly maxStrings entries.
                    if (strings.size >= maxStrings) throw SheetLimitReached()
                }
                "rPh", "phoneticPr" -> phoneticDepth--
                "t" -> inText = false
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // SAX may deliver one text node in several chunks, so the text is appended, never
            // assigned.
            if (inText) current.appendRange(ch, start, start + length)
        }
    }

    /**
     * A mutable counter of image bytes accepted so far, passed by reference through every drawing
     * call of one parse.
     */
    private class ImageBudget(var totalBytes: Int = 0)

    /**
     * The bytes of one embedded image and the MIME type taken from its part name.
     */
    private class ParsedImagePart(
        val bytes: ByteArray,
        val contentType: String,
    )

    /**
     * The pictures and shapes found on one sheet's drawing.
     */
    private class ParsedDrawings(
        val images: List<XlsxImage>,
        val shapes: List<XlsxShape>,
    )

    /**
     * Follows a sheet's drawing relationship to its drawing part and reads the anchors in it; each
     * missing or unreadable step yields an empty result, not an error.
     */
    private fun parseSheetDrawings(
        pkg: OoxmlPackage,
        sheetPart: String,
        drawingRelId: String?,
        warnings: MutableSet<String>,
        themeColors: OoxmlColorScheme,
        imageBudget: ImageBudget,
    ): ParsedDrawings {
        /**
         * No drawing element was seen in the sheet, so there is nothing to resolve.
         */
        if (drawingRelId == null) return ParsedDrawings(emptyList(), emptyList())
        val sheetRelationship = pkg.relationships(sheetPart)[drawingRelId]
            ?: return ParsedDrawings(emptyList(), emptyList())
        /**
         * A relationship with an empty type is accepted, while one whose type is some other kind
         * is ignored.
         */
        if (sheetRelationship.type.isNotEmpty() && sheetRelationship.type != DrawingRelType) {
            return ParsedDrawings(emptyList(), emptyList())
        }
        /**
         * The drawing target is resolved relative to the sheet part, not the workbook.
         */
        val drawingPart = pkg.resolveTarget(sheetPart, sheetRelationship.target)
        /**
         * Both a failed read and a missing part lead to the empty result; only the failure adds a
         * warning.
         */
        val document = try {
            pkg.readXml(drawingPart)
        } catch (e: OfficeLiteException) {
            // An unreadable drawing part is skipped.
            warnings += "Drawing part skipped: $drawingPart"
            null
        } ?: return ParsedDrawings(emptyList(), emptyList())
        /**
         * Image relationships are resolved against the drawing part's own relationships, not the
         * sheet's.
         */
        val drawingRels = pkg.relationships(drawingPart)
        val images = mutableListOf<XlsxImage>()
        val shapes = mutableListOf<XlsxShape>()
        /**
         * One-cell anchors are all handled before two-cell anchors, so within each list pictures
         * and shapes are grouped by anchor kind, not by document order. Each anchor is tried both
         * as a picture and as a shape, and whichever succeeds is kept.
         */
        for (anchor in document.children("oneCellAnchor")) {
            parseOneCellImageAnchor(pkg, drawingPart, anchor, drawingRels, warnings, imageBudget)?.let(images::add)
            parseOneCellShapeAnchor(anchor, themeColors)?.let(shapes::add)
        }
        for (anchor in document.children("twoCellAnchor")) {
            parseTwoCellImageAnchor(pkg, drawingPart, anchor, drawingRels, warnings, imageBudget)?.let(images::add)
            parseTwoCellShapeAnchor(anchor, themeColors)?.let(shapes::add)
        }
        return ParsedDrawings(images, shapes)
    }

    /**
     * A one-cell anchor fixes the top-left corner and gives the size as an extent in EMU.
     */
    private fun parseOneCellImageAnchor(
        pkg: OoxmlPackage,
        drawingPart: String,
        anchor: XmlNode,
        drawingRels: Map<String, OoxmlRelationship>,
        warnings: MutableSet<String>,
        imageBudget: ImageBudget,
    ): XlsxImage? {
        val from = anchor.child("from") ?: return null
        // Drawing row and column numbers are zero-based; adding 1 matches the 1-based cell
        // indexes, so a row of 0 places the picture in row 1.
        val row = from.child("row")?.text?.trim()?.toIntOrNull()?.plus(1) ?: return null
        val column = from.child("col")?.text?.trim()?.toIntOrNull()?.plus(1) ?: return null
        val extent = anchor.child("ext") ?: return null
        // A missing, non-numeric or non-positive extent drops the picture, since it would have no
        // size.
        val widthEmu = extent.attr("cx")?.toLongOrNull()?.takeIf { it > 0L } ?: return null
        val heightEmu = extent.attr("cy")?.toLongOrNull()?.takeIf { it > 0L } ?: return null
        // The image bytes are read last, so the budget is only spent on anchors that passed every
        // other check.
        val imagePart = readAnchorImagePart(pkg, drawingPart, anchor, drawingRels, warnings, imageBudget) ?: return null
        return XlsxImage(
            rowIndex = row,
            columnIndex = column,
            rowOffsetEmu = from.child("rowOff")?.text?.trim()?.toLongOrNull() ?: 0L,
            columnOffsetEmu = from.child("colOff")?.text?.trim()?.toLongOrNull() ?: 0L,
            widthEmu = widthEmu,
            heightEmu = heightEmu,
            bytes = imagePart.bytes,
            contentType = imagePart.contentType,
        )
    }

    /**
     * A two-cell anchor gives both corners as cells plus offsets, so its width and height are left
     * at 0 and the size comes from the "to" corner.
     */
    private fun parseTwoCellImageAnchor(
        pkg: OoxmlPackage,
        drawingPart: String,
        anchor: XmlNode,
        drawingRels: Map<String, OoxmlRelationship>,
        warnings: MutableSet<String>,
        imageBudget: ImageBudget,
    ): XlsxImage? {
        // Both corners are required; an anchor missing either yields no picture.
        val from = anchor.child("from") ?: return null
        val to = anchor.child("to") ?: return null
        val row = from.child("row")?.text?.trim()?.toIntOrNull()?.plus(1) ?: return null
        val column = from.child("col")?.text?.trim()?.toIntOrNull()?.plus(1) ?: return null
        // The "to" corner is made 1-based in the same way as the "from" corner.
        val toRow = to.child("row")?.text?.trim()?.toIntOrNull()?.plus(1) ?: return null
        val toColumn = to.child("col")?.text?.trim()?.toIntOrNull()?.plus(1) ?: return null
        // As in the one-cell case, the bytes are read only after every position value has parsed.
        val imagePart = readAnchorImagePart(pkg, drawingPart, anchor, drawingRels, warnings, imageBudget) ?: return null
        return XlsxImage(
            rowIndex = row,
            columnIndex = column,
            rowOffsetEmu = from.child("rowOff")?.text?.trim()?.toLongOrNull() ?: 0L,
            columnOffsetEmu = from.child("colOff")?.text?.trim()?.toLongOrNull() ?: 0L,
            widthEmu = 0L,
            heightEmu = 0L,
            toRowIndex = toRow,
            toColumnIndex = toColumn,
            toRowOffsetEmu = to.child("rowOff")?.text?.trim()?.toLongOrNull() ?: 0L,
            toColumnOffsetEmu = to.child("colOff")?.text?.trim()?.toLongOrNull() ?: 0L,
            bytes = imagePart.bytes,
            contentType = imagePart.contentType,
        )
    }

    /**
     * Builds a shape from a one-cell anchor, with the same zero-to-one-based conversion and
     * positive-extent rule as pictures.
     */
    private fun parseOneCellShapeAnchor(anchor: XmlNode, themeColors: OoxmlColorScheme): XlsxShape? {
        // Anchors without an sp or cxnSp child, such as picture anchors, give no shape.
        val shape = anchor.drawingShapeNode() ?: return null
        val from = anchor.child("from") ?: return null
        val row = from.child("row")?.text?.trim()?.toIntOrNull()?.plus(1) ?: return null
        val column = from.child("col")?.text?.trim()?.toIntOrNull()?.plus(1) ?: return null
        val extent = anchor.child("ext") ?: return null
        // A zero or missing extent drops the shape.
        val widthEmu = extent.attr("cx")?.toLongOrNull()?.takeIf { it > 0L } ?: return null
        val heightEmu = extent.attr("cy")?.toLongOrNull()?.takeIf { it > 0L } ?: return null
        return shape.toXlsxShape(
            row = row,
            column = column,
            rowOffsetEmu = from.child("rowOff")?.text?.trim()?.toLongOrNull() ?: 0L,
            columnOffsetEmu = from.child("colOff")?.text?.trim()?.toLongOrNull() ?: 0L,
            widthEmu = widthEmu,
            heightEmu = heightEmu,
            themeColors = themeColors,
        )
    }

    /**
     * Builds a shape between two cells; width and height stay 0 because the "to" corner fixes the
     * size.
     */
    private fun parseTwoCellShapeAnchor(anchor: XmlNode, themeColors: OoxmlColorScheme): XlsxShape? {
        // The shape node is looked up first so picture anchors return before any position parsing.
        val shape = anchor.drawingShapeNode() ?: return null
        val from = anchor.child("from") ?: return null
        val to = anchor.child("to") ?: return null
        val row = from.child("row")?.text?.trim()?.toIntOrNull()?.plus(1) ?: return null
        val column = from.child("col")?.text?.trim()?.toIntOrNull()?.plus(1) ?: return null
        val toRow = to.child("row")?.text?.trim()?.toIntOrNull()?.plus(1) ?: return null
        val toColumn = to.child("col")?.text?.trim()?.toIntOrNull()?.plus(1) ?: return null
        return shape.toXlsxShape(
            row = row,
            column = column,
            rowOffsetEmu = from.child("rowOff")?.text?.trim()?.toLongOrNull() ?: 0L,
            columnOffsetEmu = from.child("colOff")?.text?.trim()?.toLongOrNull() ?: 0L,
            widthEmu = 0L,
            heightEmu = 0L,
            toRow = toRow,
            toColumn = toColumn,
            toRowOffsetEmu = to.child("rowOff")?.text?.trim()?.toLongOrNull() ?: 0L,
            toColumnOffsetEmu = to.child("colOff")?.text?.trim()?.toLongOrNull() ?: 0L,
            themeColors = themeColors,
        )
    }

    /**
     * A plain shape is preferred; a connector is used only when the anchor has no sp child.
     */
    private fun XmlNode.drawingShapeNode(): XmlNode? =
        child("sp") ?: child("cxnSp")

    /**
     * Turns a shape or connector node into an XlsxShape: hidden shapes and shapes without spPr
     * give null, and fill, outline, geometry and text are resolved against the theme.
     */
    private fun XmlNode.toXlsxShape(
        row: Int,
        column: Int,
        rowOffsetEmu: Long,
        columnOffsetEmu: Long,
        widthEmu: Long,
        heightEmu: Long,
        toRow: Int? = null,
        toColumn: Int? = null,
        toRowOffsetEmu: Long = 0L,
        toColumnOffsetEmu: Long = 0L,
        themeColors: OoxmlColorScheme,
    ): XlsxShape? {
        // Plain shapes keep their non-visual properties under nvSpPr and connectors under
        // nvCxnSpPr, so both paths are tried.
        val nonVisual = (child("nvSpPr")?.child("cNvPr") ?: child("nvCxnSpPr")?.child("cNvPr"))
        // Only hidden="1" hides the shape; "true" is not checked here.
        if (nonVisual?.attr("hidden") == "1") return null
        // Without spPr there is no geometry or color to draw, so the shape is skipped.
        val properties = child("spPr") ?: return null
        val line = properties.child("ln")
        // `<a:ln><a:noFill/></a:ln>` means the shape has no outline.
        val hasNoStroke = line?.child("noFill") != null
        // With an explicit noFill there is no outline. An ln with a resolvable solidFill uses that
        // color, an ln without one is black, and no ln at all means no outline.
        val strokeColor = when {
            hasNoStroke -> null
            else -> OoxmlColorResolver.resolveColorChild(line?.child("solidFill"), themeColors)
                ?: (if (line != null) "000000" else null)
        }
        // Without a preset geometry, a connector is drawn as a line and a plain shape as a
        // rectangle; `name` here is the shape node's own element name.
        val geometry = properties.child("prstGeom")?.attr("prst") ?: if (name == "cxnSp") "line" else "rect"
        val fillColor = OoxmlColorResolver.resolveFill(properties, themeColors)
        // Default to Excel's 0.75pt hairline when a stroke color exists but width was elided.
        val strokeWidthEmu = line?.attr("w")?.toLongOrNull()?.coerceAtLeast(0L) ?: (if (strokeColor != null) 9525L else 0L)
        // All t runs in the text body are joined with no separator, so separate paragraphs run
        // together into one string.
        val text = child("txBody")?.textDescendants("t")?.joinToString("").orEmpty()
        return XlsxShape(
            rowIndex = row,
            columnIndex = column,
            rowOffsetEmu = rowOffsetEmu,
            columnOffsetEmu = columnOffsetEmu,
            widthEmu = widthEmu,
            heightEmu = heightEmu,
            toRowIndex = toRow,
            toColumnIndex = toColumn,
            toRowOffsetEmu = toRowOffsetEmu,
            toColumnOffsetEmu = toColumnOffsetEmu,
            fillRgb = fillColor,
            strokeRgb = strokeColor,
            strokeWidthEmu = strokeWidthEmu,
            geometry = geometry,
            text = text,
        )
    }

    /**
     * Depth-first walk in document order that collects the text of every descendant with the given
     * name, and keeps descending into matches too.
     */
    private fun XmlNode.textDescendants(name: String): List<String> {
        val values = mutableListOf<String>()
        fun visit(node: XmlNode) {
            for (child in node.children) {
                if (child.name == name) values += child.text
                visit(child)
            }
        }
        visit(this)
        return values
    }

    /**
     * Resolves the picture that an anchor embeds and loads its bytes within both the per-image and
     * the workbook-wide byte limits.
     */
    private fun readAnchorImagePart(
        pkg: OoxmlPackage,
        drawingPart: String,
        anchor: XmlNode,
        drawingRels: Map<String, OoxmlRelationship>,
        warnings: MutableSet<String>,
        imageBudget: ImageBudget,
    ): ParsedImagePart? {
        // The first blip anywhere under the anchor is used; anchors without one are not pictures.
        val blip = anchor.firstDescendant("blip") ?: return null
        // The embed id is tried namespaced, then prefixed, then bare.
        val embedId = blip.attr(RelationshipNamespace, "embed")
            ?: blip.attr("r:embed")
            ?: blip.attr("embed")
            ?: return null
        val imageRelationship = drawingRels[embedId] ?: return null
        // As with drawings, an empty relationship type passes and a non-image type is skipped.
        if (imageRelationship.type.isNotEmpty() && imageRelationship.type != ImageRelType) return null
        val imagePart = pkg.resolveTarget(drawingPart, imageRelationship.target)
        // The type check comes before reading, so unsupported formats never spend budget.
        val contentType = contentTypeForImagePart(imagePart, warnings) ?: return null
        // This check skips the read entirely once the total is already at the cap.
        if (imageBudget.totalBytes >= limits.maxTotalImageBytes) {
            warnings += "Image budget exhausted; remaining images skipped"
            return null
        }
        val bytes = try {
            // A null result, meaning the part is absent, is skipped without a warning; any
            // OfficeLiteException from the read is reported as an oversized image.
            pkg.readBytes(imagePart, limits.maxImageBytes) ?: return null
        } catch (e: OfficeLiteException) {
            warnings += "Oversized image skipped: $imagePart"
            return null
        }
        // The second check needs the real size: with a 10 MB cap, 9 MB already used and a 2 MB
        // image, the image is rejected. A rejected image adds nothing to the total, so a later,
        // smaller image can still fit.
        if (imageBudget.totalBytes + bytes.size > limits.maxTotalImageBytes) {
            warnings += "Image budget exhausted; remaining images skipped"
            return null
        }
        // The total grows only by images actually returned.
        imageBudget.totalBytes += bytes.size
        return ParsedImagePart(
            bytes = bytes,
            contentType = contentType,
        )
    }

    /**
     * The MIME type is chosen only from the part name's extension, lowercased so "PNG" matches.
     * Vector formats warn; any other extension, or a name without a dot, returns null silently.
     */
    private fun contentTypeForImagePart(partName: String, warnings: MutableSet<String>): String? =
        when (partName.substringAfterLast('.').lowercase(Locale.US)) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "bmp" -> "image/bmp"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "svg", "emf", "wmf" -> {
                warnings += "Unsupported vector image format: $partName"
                null
            }
            else -> null
        }

    /**
     * One entry per cellXfs xf; a cell's "s" attribute is an index into the list of these.
     */
    private class CellStyle(
        val isDate: Boolean,
        val font: FontSpec?,
        val fillRgb: String?,
        val alignment: XlsxAlignment,
        val verticalAlignment: XlsxVerticalAlignment,
        val wrapText: Boolean,
        val borders: XlsxCellBorders,
        val formatCode: String?,
    )

    /**
     * Font facts taken from one fonts/font entry; a null size or color means the font did not give
     * one.
     */
    private class FontSpec(
        val bold: Boolean,
        val italic: Boolean,
        val sizePoints: Float?,
        val colorRgb: String?,
    )

    /** Parses styles.xml into one [CellStyle] per cellXfs entry. */
    private fun parseStyles(pkg: OoxmlPackage, themeColors: OoxmlColorScheme): List<CellStyle> {
        /**
         * A missing styles part gives an empty list, and every style lookup then returns null, so
         * cells render unstyled.
         */
        val document = pkg.readXml(StylesPart) ?: return emptyList()

        /**
         * Custom number formats keyed by id; entries with a non-numeric id are dropped, a missing
         * code becomes an empty string, and with duplicate ids the last one wins.
         */
        val customFormats = document.child("numFmts")?.children("numFmt").orEmpty()
            .mapNotNull { format -> format.attr("numFmtId")?.toIntOrNull()?.let { it to format.attr("formatCode").orEmpty() } }
            .toMap()

        /**
         * The list position is the fontId that xf entries refer to. The presence of a b or i child
         * alone sets the flag.
         */
        val fonts = document.child("fonts")?.children("font").orEmpty().map { font ->
            FontSpec(
                bold = font.child("b") != null,
                italic = font.child("i") != null,
                sizePoints = font.child("sz")?.attr("val")?.toFloatOrNull(),
                colorRgb = styleColor(font.child("color"), themeColors),
            )
        }

        /**
         * Only solid pattern fills give a color, taken from fgColor. Other fills map to null,
         * which keeps their slot so fillId indexes still line up.
         */
        val fills = document.child("fills")?.children("fill").orEmpty().map { fill ->
            val patternFill = fill.child("patternFill")
            if (patternFill != null && patternFill.attr("patternType") == "solid") {
                styleColor(patternFill.child("fgColor"), themeColors)
            } else {
                null
            }
        }

        /**
         * One XlsxCellBorders per border entry, indexed by borderId.
         */
        val borderStyles = document.child("borders")?.children("border").orEmpty().map { border ->
            parseCellBorders(border, themeColors)
        }

        return document.child("cellXfs")?.children("xf").orEmpty().map { xf ->
            val formatId = xf.attr("numFmtId")?.toIntOrNull() ?: 0
            val font = xf.attr("fontId")?.toIntOrNull()
            val fill = xf.attr("fillId")?.toIntOrNull()
            val border = xf.attr("borderId")?.toIntOrNull()
            val alignment = xf.child("alignment")
            val horizontalAlignment = alignment?.attr("horizontal")
            val verticalAlignment = alignment?.attr("vertical")
            // Built-in ids are normally not declared in numFmts, so this lookup is usually null
            // for them and the fallbacks below apply.
            val formatCode = customFormats[formatId]
            // Horizontal alignment maps centerContinuous to CENTER, while fill, justify and
            // distributed fall to GENERAL. Justify in either direction and distributed vertical
            // alignment also turn on wrapping. An unknown borderId gives empty borders. numFmtId
            // 10 with no custom entry gets the code "0.00%".
            CellStyle(
                isDate = formatId in BuiltInDateFormats || (formatCode != null && isDateFormatCode(formatCode)),
                font = font?.let(fonts::getOrNull),
                fillRgb = fill?.let(fills::getOrNull),
                alignment = when (horizontalAlignment) {
                    "center", "centerContinuous" -> XlsxAlignment.CENTER
                    "right" -> XlsxAlignment.END
                    "left" -> XlsxAlignment.START
                    else -> XlsxAlignment.GENERAL
                },
                verticalAlignment = when (verticalAlignment) {
                    "top" -> XlsxVerticalAlignment.TOP
                    "center", "justify", "distributed" -> XlsxVerticalAlignment.CENTER
                    else -> XlsxVerticalAlignment.BOTTOM
                },
                wrapText = alignment?.attr("wrapText").isXmlTrue() ||
                    horizontalAlignment == "justify" ||
                    verticalAlignment == "justify" ||
                    verticalAlignment == "distributed",
                borders = border?.let(borderStyles::getOrNull) ?: XlsxCellBorders(),
                formatCode = formatCode
                    ?: (BuiltInNumberFormats[formatId] ?: BuiltInDateFormatCodes[formatId]),
            )
        }
    }

    /** Resolves a styles.xml color (rgb, theme with tint, or indexed) to RRGGBB; null for auto or missing. */
    private fun styleColor(color: XmlNode?, themeColors: OoxmlColorScheme): String? {
        // Order matters: an auto color wins over everything, then rgb, then theme, then indexed.
        if (color == null || color.attr("auto") == "1") return null
        // rgb is ARGB, so the last six characters are the RGB part: "FF1F4E79" gives "1F4E79". A
        // value shorter than six characters gives null.
        color.attr("rgb")?.let { argb ->
            return argb.takeLast(6).takeIf { it.length == 6 }?.uppercase(Locale.ROOT)
        }
        // A theme index that the scheme cannot resolve ends with null; it does not go on to try
        // indexed.
        color.attr("theme")?.toIntOrNull()?.let { index ->
            val base = themeColors.xlsxThemeColor(index) ?: return null
            // A missing or unreadable tint is 0.0, which is passed to applyXlsxTint like any other
            // tint.
            val tint = color.attr("tint")?.toDoubleOrNull() ?: 0.0
            return OoxmlColorResolver.applyXlsxTint(base, tint)
        }
        // Indexes outside the palette map give null.
        color.attr("indexed")?.toIntOrNull()?.let { return IndexedPalette[it] }
        return null
    }

    private fun parseCellBorders(border: XmlNode, themeColors: OoxmlColorScheme): XlsxCellBorders =
        XlsxCellBorders(
            left = parseCellBorder(border.child("left"), themeColors),
            right = parseCellBorder(border.child("right"), themeColors),
            top = parseCellBorder(border.child("top"), themeColors),
            bottom = parseCellBorder(border.child("bottom"), themeColors),
        )

    /**
     * A side draws a border only when it has a style other than "none"; a border with a style but
     * no usable color is black.
     */
    private fun parseCellBorder(side: XmlNode?, themeColors: OoxmlColorScheme): XlsxCellBorder? {
        if (side == null) return null
        val style = side.attr("style") ?: return null
        if (style == "none") return null
        return XlsxCellBorder(rgb = styleColor(side.child("color"), themeColors) ?: "000000")
    }

    /**
     * Null is never true; "TRUE" matches because case is ignored.
     */
    private fun String?.isXmlTrue(): Boolean =
        this == "1" || this.equals("true", ignoreCase = true)

    /**
     * Only a fill or a border counts as visible, so a style that only changes the font does not
     * keep an empty cell or set a row or column default.
     */
    private val CellStyle.hasVisibleFormatting: Boolean
        get() = fillRgb != null || borders.hasAny

    /**
     * Without a font, bold and italic are false and size and color stay null.
     */
    private fun CellStyle.toXlsxCellFormat(): XlsxCellFormat =
        XlsxCellFormat(
            isBold = font?.bold == true,
            isItalic = font?.italic == true,
            fontSizePoints = font?.sizePoints,
            textRgb = font?.colorRgb,
            fillRgb = fillRgb,
            alignment = alignment,
            verticalAlignment = verticalAlignment,
            wrapText = wrapText,
            borders = borders,
        )

    /**
     * Gives the format only for a valid index whose style has a visible fill or border; otherwise
     * null, so rows and columns get no default format from font-only styles.
     */
    private fun List<CellStyle>.visibleFormatAt(index: Int): XlsxCellFormat? {
        val style = getOrNull(index) ?: return null
        return style.takeIf { it.hasVisibleFormatting }?.toXlsxCellFormat()
    }

    /** Thrown to stop SAX parsing once a row, cell or shared string limit is reached. */
    private class SheetLimitReached : SAXException("limit reached")

    /** A format code counts as a date/time if it carries y/m/d/h/s and no digit placeholders. */
    private fun isDateFormatCode(code: String): Boolean {
        /**
         * Quoted literals are removed first so text such as "\"days\"" cannot make a code look
         * like a date.
         */
        val withoutQuoted = code.replace(Regex("\"[^\"]*\""), "")
        /**
         * Bracketed parts such as [Red] are removed next. "[h]:mm" is left as ":mm" and still
         * counts as a date code because of the m, while "0.00\"d\"" is left as "0.00" and does
         * not.
         */
        val withoutBracketed = withoutQuoted.replace(Regex("\\[[^]]*]"), "")
        return withoutBracketed.contains(Regex("[ymdhs]", RegexOption.IGNORE_CASE)) &&
            !withoutBracketed.contains(Regex("[#?]"))
    }

    /** `C5` -> 3: leading column letters to a 1-based column index; 1 when there are none. */
    private fun columnIndexFromReference(reference: String): Int {
        // Base-26 with A as 1: "AA10" gives 1 for the first A, then 1 * 26 + 1 = 27.
        var index = 0
        for (ch in reference) {
            // Reading stops at the first non-letter, so the row digits are ignored.
            if (!ch.isLetter()) break
            index = index * 26 + (ch.uppercaseChar() - 'A' + 1)
        }
        // A reference without letters maps to column 1, not 0.
        return if (index == 0) 1 else index
    }

    /** 1-based, inclusive worksheet column span; null for a malformed `<col>` declaration. */
    private fun worksheetColumnRange(min: Int?, max: Int?): IntRange? {
        // A missing bound or max below min is malformed, so the col element then changes neither
        // width nor style.
        if (min == null || max == null || max < min) return null
        // Bounds are clamped to the sheet, so min 0 with max 20000 covers columns 1 to 16384.
        val first = min.coerceAtLeast(1)
        val last = max.coerceAtMost(MaxWorksheetColumns)
        return if (first <= last) first..last else null
    }

    /** "B2:C4" -> 1-based inclusive span; null for a malformed reference or a single cell. */
    private fun parseRange(reference: String): XlsxRange? {
        // Only a two-part "A:B" reference is a range; a single cell such as "A1" gives one part
        // and so null.
        val parts = reference.split(':')
        if (parts.size != 2) return null
        // parseCellReference returns (column, row), which is why the column is destructured first.
        val (startColumn, startRow) = parseCellReference(parts[0]) ?: return null
        val (endColumn, endRow) = parseCellReference(parts[1]) ?: return null
        return XlsxRange(firstRow = startRow, firstColumn = startColumn, lastRow = endRow, lastColumn = endColumn)
    }

    /**
     * Merges that span every row or every column are dropped. "A1:A1048576" covers all rows of
     * column A.
     */
    private fun isFullAxisMergedRange(range: XlsxRange): Boolean =
        (range.firstRow == 1 && range.lastRow == MaxWorksheetRows) ||
            (range.firstColumn == 1 && range.lastColumn == MaxWorksheetColumns)

    private fun parseDimensionReference(reference: String): XlsxRange? {
        // A dimension may name a single cell such as "A1"; that becomes a one-cell range.
        val range = parseRange(reference) ?: parseCellReference(reference)?.let { (column, row) ->
            XlsxRange(firstRow = row, firstColumn = column, lastRow = row, lastColumn = column)
        } ?: return null
        // A dimension that covers the whole sheet, "A1:XFD1048576", says nothing useful and is
        // treated as unknown.
        return range.takeUnless(::isFullWorksheetDimension)
    }

    private fun isFullWorksheetDimension(range: XlsxRange): Boolean =
        range.firstRow == 1 &&
            range.firstColumn == 1 &&
            range.lastRow == MaxWorksheetRows &&
            range.lastColumn == MaxWorksheetColumns

    /** "B4" -> Pair(column, row), both 1-based, for range endpoints. */
    private fun parseCellReference(reference: String): Pair<Int, Int>? {
        // "B4" splits into letters "B" for column 2 and digits "4" for row 4; no letters means
        // column 1, and a non-numeric remainder gives null.
        val column = columnIndexFromReference(reference.takeWhile { it.isLetter() })
        val row = reference.dropWhile { it.isLetter() }.toIntOrNull() ?: return null
        return column to row
    }

    /**
     * An inner class, so the SAX callbacks can call the parser's range, reference and style
     * helpers. Results are read from its public fields after parsing ends or is cut short by
     * SheetLimitReached.
     */
    private inner class SheetHandler(
        private val sharedStrings: List<String>,
        private val styles: List<CellStyle>,
        private val date1904: Boolean,
        private val maxRows: Int,
        private val maxCells: Int,
    ) : SecureSaxHandler() {
        /**
         * Rows in document order; empty rows are left out.
         */
        val rows = mutableListOf<XlsxRow>()
        /**
         * Widths in characters keyed by 1-based column; only columns whose col element has a
         * width, or is hidden, appear.
         */
        val columnWidths = HashMap<Int, Double>()
        val columnStyles = HashMap<Int, XlsxCellFormat>()
        val mergedRanges = mutableListOf<XlsxRange>()
        /**
         * The sheet's dimension range, or null when it is missing, malformed or covers the whole
         * sheet.
         */
        var dimension: XlsxRange? = null
        var truncated = false
        /**
         * Cells kept on this sheet; parse subtracts it from the workbook budget.
         */
        var cellCount = 0
        var defaultColumnWidthChars: Double? = null
        var defaultRowHeightPoints: Float? = null
        /**
         * Set from the sheet's drawing element; parse uses it afterwards to find images and
         * shapes.
         */
        var drawingRelId: String? = null

        /**
         * 1-based index of the current row; 0 before the first row so a row without r becomes row
         * 1.
         */
        private var currentRowIndex = 0
        private var currentRowHeight: Float? = null
        private var currentRowCustomHeight = false
        private var currentRowDefaultFormat: XlsxCellFormat? = null
        private var currentCells: MutableList<XlsxCell>? = null
        /**
         * Last cell column seen in the current row, so a c without r takes the next column.
         */
        private var cellColumn = 0
        private var cellType: String? = null
        /**
         * -1 means no style; getOrNull(-1) returns null.
         */
        private var cellStyleIndex = -1
        /**
         * Set only inside v, so whitespace or text elsewhere is not taken as the value.
         */
        private var inValue = false
        private var inInlineText = false
        private val valueBuilder = StringBuilder()
        private val inlineBuilder = StringBuilder()

        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
            when (localName ?: qName ?: return) {
                "sheetFormatPr" -> {
                    // Unparseable defaults stay null instead of becoming 0.
                    defaultColumnWidthChars = attributes.getValue("defaultColWidth")?.toDoubleOrNull()
                    defaultRowHeightPoints = attributes.getValue("defaultRowHeight")?.toFloatOrNull()
                }
                "dimension" -> {
                    // A dimension that cannot be parsed leaves the field null.
                    dimension = attributes.getValue("ref")?.let(::parseDimensionReference)
                }
                "row" -> {
                    // The check happens only at row starts, so the row that crosses the cell
                    // budget finishes, which is why parse accepts a budget below zero. Rows
                    // already collected are kept when the throw ends parsing.
                    if (rows.size >= maxRows || cellCount >= maxCells) {
                        truncated = true
                        throw SheetLimitReached()
                    }
                    // Never let an out-of-order row @r rewind the index.
                    val declaredRow = attributes.getValue("r")?.toIntOrNull()
                    // r values 3, then 2, then none give row indexes 3, 4 and 5; a backward r is
                    // treated as the next row.
                    currentRowIndex = if (declaredRow != null && declaredRow > currentRowIndex) {
                        declaredRow
                    } else {
                        currentRowIndex + 1
                    }
                    // Hidden rows get zero height.
                    currentRowHeight = if (attributes.getValue("hidden").isXmlTrue()) {
                        // A hidden row keeps a 0f height, which is non-null, so it survives the
                        // empty-row test at row end.
                        0f
                    } else {
                        attributes.getValue("ht")?.toFloatOrNull()
                    }
                    // Any explicit height counts as custom even when customHeight is not set.
                    currentRowCustomHeight = currentRowHeight != null || attributes.getValue("customHeight").isXmlTrue()
                    // A row style is kept only when it has a fill or border.
                    currentRowDefaultFormat = attributes.getValue("s")?.toIntOrNull()
                        ?.let { styleIndex -> styles.visibleFormatAt(styleIndex) }
                    // Column tracking starts over each row, so a first c without r lands in column
                    // 1.
                    cellColumn = 0
                    // Cells belong to this list until the row ends.
                    currentCells = mutableListOf()
                }
                "mergeCell" -> {
                    // Malformed or single-cell refs are skipped by parseRange.
                    attributes.getValue("ref")?.let(::parseRange)?.let {
                        if (!isFullAxisMergedRange(it)) mergedRanges += it
                    }
                }
                "col" -> {
                    // A missing or non-numeric bound leaves the range null, so neither width nor
                    // style is applied.
                    val min = attributes.getValue("min")?.toIntOrNull()
                    val max = attributes.getValue("max")?.toIntOrNull()
                    // Hidden columns get zero width.
                    val widthChars = if (attributes.getValue("hidden").isXmlTrue()) {
                        // Hidden columns are stored as 0.0 wide.
                        0.0
                    } else {
                        attributes.getValue("width")?.toDoubleOrNull()
                    }
                    // min 2, max 4 and width 12 set columns 2, 3 and 4 to 12.0; a later col
                    // element for the same column overwrites it.
                    worksheetColumnRange(min, max)?.forEach { column ->
                        if (widthChars != null) columnWidths[column] = widthChars
                    }
                    // A column style is kept only when it has a fill or border, in the same way as
                    // row styles.
                    val columnFormat = attributes.getValue("style")?.toIntOrNull()
                        ?.let { styleIndex -> styles.visibleFormatAt(styleIndex) }
                    if (columnFormat != null) {
                        worksheetColumnRange(min, max)?.forEach { column ->
                            columnStyles[column] = columnFormat
                        }
                    }
                }
                "c" -> {
                    // The column comes from the letters of r, so "C5" gives 3; without r it is one
                    // past the previous cell.
                    cellColumn = attributes.getValue("r")?.let(::columnIndexFromReference)
                        ?: (cellColumn + 1)
                    // A missing t leaves this null, which buildCell treats as numeric.
                    cellType = attributes.getValue("t")
                    cellStyleIndex = attributes.getValue("s")?.toIntOrNull() ?: -1
                    // Both buffers are cleared per cell so text never leaks into the next cell.
                    valueBuilder.clear()
                    inlineBuilder.clear()
                }
                "v" -> inValue = true
                "t" -> inInlineText = cellType == "inlineStr"
                "drawing" -> {
                    // Relationship id, namespaced, prefixed or bare.
                    drawingRelId = attributes.getValue(RelationshipNamespace, "id")
                        ?: attributes.getValue("r:id")
                        ?: attributes.getValue("id")
                }
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            when {
                // v text and inline-string text go to separate buffers; several t runs in one
                // inline string are joined.
                inValue -> valueBuilder.appendRange(ch, start, start + length)
                inInlineText -> inlineBuilder.appendRange(ch, start, start + length)
            }
        }

        /**
         * Element names are matched the same way as in startElement.
         */
        override fun endElement(uri: String?, localName: String?, qName: String?) {
            when (localName ?: qName ?: return) {
                "v" -> inValue = false
                "t" -> inInlineText = false
                "c" -> buildCell()?.let {
                    currentCells?.add(it)
                    cellCount++
                }
                "row" -> {
                    // The row state is read and cleared before the row is built, so the next row
                    // starts fresh.
                    val cells = currentCells
                    val rowDefaultFormat = currentRowDefaultFormat
                    val rowCustomHeight = currentRowCustomHeight
                    currentCells = null
                    currentRowDefaultFormat = null
                    currentRowCustomHeight = false
                    // A row is kept if it has cells, any height including a hidden 0 height, or a
                    // visible row style.
                    val isEmpty = cells.isNullOrEmpty() && currentRowHeight == null && rowDefaultFormat == null
                    // Rows without cells, height or a row format are dropped.
                    if (!isEmpty) rows += XlsxRow(
                        rowIndex = currentRowIndex,
                        cells = cells.orEmpty(),
                        heightPoints = currentRowHeight,
                        customHeight = rowCustomHeight,
                        defaultCellFormat = rowDefaultFormat,
                    )
                }
            }
        }

        /**
         * Turns the buffered value into display text by the cell's type, then copies the style's
         * formatting; returns null for an empty cell with no fill or border.
         */
        private fun buildCell(): XlsxCell? {
            val style = styles.getOrNull(cellStyleIndex)
            val rawValue = valueBuilder.toString()
            var isNumeric = false
            val text = when (cellType) {
                "s" -> rawValue.trim().toIntOrNull()?.let(sharedStrings::getOrNull).orEmpty()
                "inlineStr" -> inlineBuilder.toString()
                "str" -> rawValue
                "b" -> if (rawValue.trim() == "1") "TRUE" else "FALSE"
                "e" -> rawValue
                else -> {
                    // No type, "n", or any type not listed above takes the numeric path.
                    isNumeric = true
                    formatNumeric(rawValue.trim(), style)
                }
            }
            // Keep empty value cells when they carry visible formatting, such as a filled area.
            if (text.isEmpty() &&
                style?.hasVisibleFormatting != true
            ) return null
            return XlsxCell(
                columnIndex = cellColumn,
                text = text,
                isNumeric = isNumeric && text.isNotEmpty(),
                isBold = style?.font?.bold == true,
                isItalic = style?.font?.italic == true,
                fontSizePoints = style?.font?.sizePoints,
                textRgb = style?.font?.colorRgb,
                fillRgb = style?.fillRgb,
                alignment = style?.alignment ?: XlsxAlignment.GENERAL,
                verticalAlignment = style?.verticalAlignment ?: XlsxVerticalAlignment.BOTTOM,
                wrapText = style?.wrapText == true,
                borders = style?.borders ?: XlsxCellBorders(),
            )
        }

        /**
         * Picks the rendering: empty stays empty, non-numbers stay as stored, date styles go to
         * date text, non-General codes go to formatWithCode, and the rest is the plain decimal.
         */
        private fun formatNumeric(raw: String, style: CellStyle?): String {
            if (raw.isEmpty()) return ""
            // Text that does not parse as a double, such as an ISO date string, is returned
            // unchanged.
            val value = raw.toDoubleOrNull() ?: return raw
            // A date style renders as a date even when it has no format code; formatSerialDate
            // then uses the ISO default.
            if (style?.isDate == true) return formatSerialDate(value, style.formatCode)
            // "General", as LibreOffice declares it in numFmts, shows the number as stored.
            style?.formatCode?.takeUnless { it.equals("General", ignoreCase = true) }?.let { return formatWithCode(raw, value, it) }
            // Trailing zeros are stripped and exponent notation expanded: "1.50" gives "1.5",
            // "1E3" gives "1000" and "100" stays "100".
            return try {
                BigDecimal(raw).stripTrailingZeros().toPlainString()
            } catch (e: NumberFormatException) {
                // Reached for values such as "NaN" that parse as a double but not as BigDecimal.
                raw
            }
        }

        /**
         * Renders a number with a format code: the section for the value's sign, thousands
         * separators, fixed decimals, percent and literal affixes. Falls back to the raw
         * value when the number cannot be scaled.
         */
        private fun formatWithCode(raw: String, value: Double, code: String): String {
            // "#,##0.00" with 1234.5 gives decimals 2, then "1234.50", then "1,234.50". "0.0%"
            // with 0.125 scales to 12.5 and becomes "12.5%".
            val formatSection = excelFormatSectionForValue(code, value)
            val normalizedSection = stripExcelFormatLiterals(formatSection)
            val isPercent = normalizedSection.contains('%')
            val grouped = normalizedSection.contains(",")
            // Only 0 placeholders after the point count as fixed decimals, so "0.0#" rounds to one
            // place.
            val decimals = normalizedSection.substringAfter('.', "")
                .takeWhile { it == '0' || it == '#' }.count { it == '0' }
            // A negative value in a code with its own negative section loses its sign, because
            // that section supplies its own marks such as parentheses.
            val sectionValue = if (usesCustomNegativeSection(code, value)) kotlin.math.abs(value) else value
            val effectiveValue = if (isPercent) sectionValue * 100 else sectionValue
            // The value's shortest decimal form is rounded, as the spreadsheet shows it: 1.005
            // under 0.00 gives "1.01", where the binary double just below 1.005 would give "1.00".
            val scaled = try {
                BigDecimal.valueOf(effectiveValue).setScale(decimals, RoundingMode.HALF_UP)
            } catch (e: NumberFormatException) {
                // BigDecimal.valueOf throws NumberFormatException for infinite or NaN doubles, so
                // those show as stored.
                return raw
            }
            var body = scaled.toPlainString()
            if (grouped) {
                // Grouping works only on the integer part: "-1234.5" is split at the point,
                // reversed in threes and gives "-1,234.5".
                val parts = body.split('.')
                val sign = if (parts[0].startsWith("-")) "-" else ""
                val digits = parts[0].removePrefix("-").reversed().chunked(3).joinToString(",").reversed()
                body = sign + digits + if (parts.size > 1) "." + parts[1] else ""
            }
            return applyExcelFormatAffixes(body, formatSection, isPercent)
        }

        /**
         * The first section covers positives and any value without a matching section. A negative
         * uses the second section and a zero the third, when they exist.
         */
        private fun excelFormatSectionForValue(formatCode: String, value: Double): String {
            val sections = formatCode.split(';')
            return when {
                // With a single section, a negative value keeps its minus sign from the number
                // itself.
                value < 0.0 && sections.size > 1 -> sections[1]
                // For "0;(0);\"-\"" a zero uses the third section and renders as "-".
                value == 0.0 && sections.size > 2 -> sections[2]
                else -> sections.firstOrNull().orEmpty()
            }
        }

        private fun usesCustomNegativeSection(formatCode: String, value: Double): Boolean =
            value < 0.0 && formatCode.split(';').size > 1

        /**
         * Removes quoted text and backslash-escaped characters, so they cannot be mistaken for
         * placeholders, percent signs or commas.
         */
        private fun stripExcelFormatLiterals(formatCode: String): String =
            formatCode
                .replace(Regex("\"[^\"]*\""), "")
                .replace(Regex("\\\\."), "")

        private fun applyExcelFormatAffixes(formattedNumber: String, formatSection: String, defaultPercent: Boolean): String {
            // The first and last 0, # or ? split the section into prefix, number and suffix.
            val firstNumberPlaceholder = formatSection.indexOfFirst { it == '0' || it == '#' || it == '?' }
            if (firstNumberPlaceholder < 0) {
                val literal = excelVisibleLiteralText(formatSection)
                // A section with no placeholders shows its literal text alone. With no visible
                // literal the number is shown, and an empty section gives an empty string.
                return if (literal.isEmpty() && formatSection.isNotEmpty()) {
                    if (defaultPercent) "$formattedNumber%" else formattedNumber
                } else {
                    literal
                }
            }
            val lastNumberPlaceholder = formatSection.indexOfLast { it == '0' || it == '#' || it == '?' }
            // "$#,##0" gives the prefix "$"; "(#,##0)" gives "(" and ")".
            val prefix = excelVisibleLiteralText(formatSection.substring(0, firstNumberPlaceholder))
            val suffix = excelVisibleLiteralText(formatSection.substring(lastNumberPlaceholder + 1))
            val affixed = prefix + formattedNumber + suffix
            // The percent sign is added only if the affixes did not already supply one.
            return if (defaultPercent && !affixed.contains('%')) "$affixed%" else affixed
        }

        /**
         * Keeps only the characters a format shows. Quoted text is copied without its quotes, a
         * backslash shows the next character, _ and * drop themselves and the character after, and
         * bracketed parts such as [Red] vanish.
         */
        private fun excelVisibleLiteralText(text: String): String = buildString {
            var index = 0
            while (index < text.length) {
                when (val c = text[index]) {
                    '"' -> {
                        // An unclosed quote copies the rest of the text.
                        index++
                        while (index < text.length && text[index] != '"') {
                            append(text[index])
                            index++
                        }
                        index++
                    }
                    '\\' -> {
                        if (index + 1 < text.length) append(text[index + 1])
                        // The escape and the escaped character are consumed together.
                        index += 2
                    }
                    '_', '*' -> index += 2
                    '[' -> {
                        index++
                        while (index < text.length && text[index] != ']') index++
                        index++
                    }
                    else -> {
                        append(c)
                        index++
                    }
                }
            }
        }

        /**
         * Time-only codes go to formatSerialTime. Otherwise the whole days are added to the epoch
         * and the fraction becomes seconds: under the 1900 system, serial 2 is two days after
         * 1899-12-30.
         */
        private fun formatSerialDate(serial: Double, formatCode: String?): String {
            if (formatCode != null && isTimeOnlyFormat(formatCode)) return formatSerialTime(serial, formatCode)
            val epoch = if (date1904) LocalDateTime.of(1904, 1, 1, 0, 0) else LocalDateTime.of(1899, 12, 30, 0, 0)
            val wholeDays = serial.toLong()
            // The fraction is rounded to the nearest second, so 0.5 of a day becomes 43200
            // seconds; a fraction that rounds to 86400 seconds moves to the next day.
            val seconds = ((serial - wholeDays) * 86_400.0 + 0.5).toLong()
            val dateTime = epoch.plusDays(wholeDays).plusSeconds(seconds)
            // A format code that formatSerialDateWithCode does not know returns null and also
            // falls to the default. The default is date-only text when the seconds are 0 and date
            // with hours and minutes otherwise, so serial 2.5 shows 12:00.
            return formatCode?.let { formatSerialDateWithCode(dateTime, it) } ?: if (seconds == 0L) {
                DateOnly.format(dateTime)
            } else {
                DateTime.format(dateTime)
            }
        }

        /**
         * Only the listed built-in date codes get matching text, compared after stripping literals
         * and lowercasing. They use US month names, a month and day without padding and a
         * two-digit year.
         */
        private fun formatSerialDateWithCode(dateTime: LocalDateTime, formatCode: String): String? =
            when (stripExcelFormatLiterals(formatCode).lowercase(Locale.US)) {
                "m/d/yy" -> dateTime.format(ExcelMdyShort)
                "d-mmm-yy" -> dateTime.format(ExcelDayMonthYear)
                "d-mmm" -> dateTime.format(ExcelDayMonth)
                "mmm-yy" -> dateTime.format(ExcelMonthYear)
                "m/d/yy h:mm" -> "${dateTime.format(ExcelMdyShort)} ${dateTime.format(ExcelHourMinute24)}"
                else -> null
            }

        /**
         * A code is time-only when it has an h or s field and no y, d or named month.
         */
        private fun isTimeOnlyFormat(formatCode: String): Boolean {
            val normalized = stripExcelFormatLiterals(formatCode).lowercase(Locale.ROOT)
            // Elapsed-hour brackets are removed before the date test so [h] is not read as part of
            // another token.
            val withoutElapsed = normalized.replace(Regex("\\[\\s*h{1,2}\\s*]"), "")
            // Plain m is ambiguous between month and minute, so it counts neither as time nor as
            // date here.
            val hasTime = Regex("(^|[^a-z])(h{1,2}|s{1,2})([^a-z]|$)").containsMatchIn(withoutElapsed) ||
                Regex("\\[\\s*h{1,2}\\s*]").containsMatchIn(normalized)
            // "h:mm AM/PM" has no y, d or mmm and is time-only; "m/d/yy h:mm" has d and is not.
            val hasDate = withoutElapsed.any { it == 'y' || it == 'd' } ||
                Regex("(^|[^a-z])m{3,5}([^a-z]|$)").containsMatchIn(withoutElapsed)
            return hasTime && !hasDate
        }

        /**
         * Renders a serial as a time from the fields the code has. Elapsed [h] hours keep growing
         * past 24; plain hours wrap at 24 and become 12-hour when AM/PM or A/P appears.
         */
        private fun formatSerialTime(serial: Double, formatCode: String): String {
            val normalized = stripExcelFormatLiterals(formatCode).lowercase(Locale.ROOT)
            val elapsedHours = Regex("\\[\\s*h{1,2}\\s*]").containsMatchIn(normalized)
            // The hour field must not sit inside brackets, so "[h]" leaves this null and the hour
            // width defaults to "h".
            val hourMatch = Regex("(^|[^a-z\\[])(h{1,2})([^a-z\\]]|$)").find(normalized)
            val includeHours = elapsedHours || hourMatch != null
            val includeSeconds = Regex("(^|[^a-z])s{1,2}([^a-z]|$)").containsMatchIn(normalized)
            val hasAmPm = normalized.contains("am/pm") || normalized.contains("a/p")
            // Fractional seconds such as "ss.0" give the number of digits, capped at 3.
            val fractionalDigits = Regex("s{1,2}\\.([0#]+)").find(normalized)
                ?.groups?.get(1)?.value?.length?.coerceAtMost(3) ?: 0
            var scale = 1L
            repeat(fractionalDigits) { scale *= 10L }
            // The serial is rounded once, in units of the fraction, so carries go into whole
            // seconds: 65.3 seconds under "mm:ss.0" becomes 653 tenths, so 1 minute, 5 seconds and
            // a fraction of 3, shown as "01:05.3".
            val wholeUnits = (serial * 86_400.0 * scale).roundToLong()
            val totalSeconds = wholeUnits / scale
            val fraction = (wholeUnits % scale).toInt()
            // "[h]:mm:ss" with serial 1.25 is 108000 seconds, 30 elapsed hours, and renders
            // "30:00:00".
            val rawHours = if (elapsedHours) totalSeconds / 3_600 else (totalSeconds / 3_600) % 24
            val minutes = (totalSeconds / 60) % 60
            val seconds = totalSeconds % 60
            // With AM/PM, 18 hours becomes 6 and 0 becomes 12, so "h:mm AM/PM" at serial 0.75
            // gives "6:00 PM".
            val displayHours = if (hasAmPm) (rawHours % 12).let { if (it == 0L) 12L else it } else rawHours
            val hourField = hourMatch?.groups?.get(2)?.value ?: "h"
            // "hh" pads the hour to two digits; "h" does not.
            val hourText = String.format(if (hourField.length >= 2) "%02d" else "%d", displayHours)
            val amPmSuffix = if (hasAmPm) if (rawHours < 12L) " AM" else " PM" else ""
            val secondText = if (fractionalDigits > 0) {
                String.format("%02d.%s", seconds, fraction.toString().padStart(fractionalDigits, '0'))
            } else {
                String.format("%02d", seconds)
            }
            // Without an hour field the minutes still wrap at 60, so "mm:ss" at 3700 seconds gives
            // "01:40".
            return when {
                includeHours && includeSeconds -> String.format("%s:%02d:%s%s", hourText, minutes, secondText, amPmSuffix)
                includeHours -> String.format("%s:%02d%s", hourText, minutes, amPmSuffix)
                includeSeconds -> String.format("%02d:%s", minutes, secondText)
                else -> String.format("%02d", minutes)
            }
        }
    }

    /**
     * Part names, relationship types and format tables used by the parser.
     */
    private companion object {
        /**
         * The workbook part name doubles as the base for resolving workbook relationship targets.
         */
        const val WorkbookPart = "xl/workbook.xml"

        const val SharedStringsPart = "xl/sharedStrings.xml"

        const val StylesPart = "xl/styles.xml"

        /**
         * Used both as the prefix of the relationship types below and to read namespaced
         * relationship-id attributes.
         */
        const val RelationshipNamespace =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships"

        /**
         * Relationship types are compared as whole strings against these values.
         */
        const val ThemeRelType = "$RelationshipNamespace/theme"

        const val DrawingRelType = "$RelationshipNamespace/drawing"

        const val ImageRelType = "$RelationshipNamespace/image"

        /** Excel's worksheet limits. */
        const val MaxWorksheetRows = 1_048_576

        /**
         * Used to clamp col ranges and to recognize full-axis merges and full-sheet dimensions.
         */
        const val MaxWorksheetColumns = 16_384

        /** Built-in formats that Excel renders as dates even though numFmts never declares them. */
        val BuiltInDateFormats: Set<Int> = (14..22).toSet() + (27..36).toSet() + (45..47).toSet() + (50..58).toSet()

        /**
         * Codes for built-in date ids. Ids 18 to 21 and 45 to 47 are time-only and go to
         * formatSerialTime. Date ids without an entry here, such as 30, have no format code and
         * render with the ISO default.
         */
        val BuiltInDateFormatCodes: Map<Int, String> = mapOf(
            14 to "m/d/yy",
            15 to "d-mmm-yy",
            16 to "d-mmm",
            17 to "mmm-yy",
            18 to "h:mm AM/PM",
            19 to "h:mm:ss AM/PM",
            20 to "h:mm",
            21 to "h:mm:ss",
            22 to "m/d/yy h:mm",
            45 to "mm:ss",
            46 to "[h]:mm:ss",
            47 to "mm:ss.0",
        )

        /** Built-in numeric formats not declared in numFmts: plain, thousands, percent, accounting. */
        val BuiltInNumberFormats: Map<Int, String> = mapOf(
            1 to "0", 2 to "0.00", 3 to "#,##0", 4 to "#,##0.00",
            9 to "0%", 10 to "0.00%", 37 to "#,##0;(#,##0)", 38 to "#,##0;[Red](#,##0)",
            39 to "#,##0.00;(#,##0.00)", 40 to "#,##0.00;[Red](#,##0.00)",
        )

        /** Legacy xlsx indexed color palette. */
        val IndexedPalette: Map<Int, String> = mapOf(
            0 to "000000", 1 to "FFFFFF", 2 to "FF0000", 3 to "00FF00", 4 to "0000FF",
            5 to "FFFF00", 6 to "FF00FF", 7 to "00FFFF", 8 to "000000", 9 to "FFFFFF",
            10 to "FF0000", 11 to "00FF00", 12 to "0000FF", 13 to "FFFF00", 14 to "FF00FF",
            15 to "00FFFF", 16 to "800000", 17 to "008000", 18 to "000080", 19 to "808000",
            20 to "800080", 21 to "008080", 22 to "C0C0C0", 23 to "808080", 40 to "00CCFF",
            41 to "CCFFFF", 42 to "CCFFCC", 43 to "FFFF99", 44 to "99CCFF", 45 to "FF99CC",
            46 to "CC99FF", 47 to "FFCC99", 48 to "3366FF", 49 to "33CCCC", 50 to "99CC00",
            51 to "FFCC00", 52 to "FF9900", 53 to "FF6600", 54 to "666699", 55 to "969696",
            56 to "003366", 57 to "339966", 58 to "003300", 59 to "333300", 60 to "993300",
            61 to "993366", 62 to "333399", 63 to "333333", 64 to "000000", 65 to "FFFFFF",
        )

        /**
         * Default date text when a date has no time part and no recognized code.
         */
        val DateOnly: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

        /**
         * Default used when the serial has a time of day; seconds are not shown.
         */
        val DateTime: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

        /**
         * Locale.US keeps month names and digits the same whatever the default locale is.
         */
        val ExcelMdyShort: DateTimeFormatter = DateTimeFormatter.ofPattern("M/d/yy", Locale.US)

        val ExcelDayMonthYear: DateTimeFormatter = DateTimeFormatter.ofPattern("d-MMM-yy", Locale.US)

        val ExcelDayMonth: DateTimeFormatter = DateTimeFormatter.ofPattern("d-MMM", Locale.US)

        val ExcelMonthYear: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM-yy", Locale.US)

        /**
         * Single-digit 24-hour hours, used for the time part of built-in format 22.
         */
        val ExcelHourMinute24: DateTimeFormatter = DateTimeFormatter.ofPattern("H:mm", Locale.US)
    }
}
