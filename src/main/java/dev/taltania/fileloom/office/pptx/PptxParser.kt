/*
 * Reads a PresentationML package into slide models of positioned shapes, text, tables, charts and
 * backgrounds. parse opens the package, requires presentation.xml and hands it to a fresh
 * ParseRun, which holds all per-call state: the warning set, cached layout, master and theme
 * parts, and running totals of text characters and image bytes that the limits are checked
 * against. Each slide is resolved through its relationships to its layout and master, and a
 * SlideContext carries the colour scheme and colour map into every shape parser. Slides are parsed
 * in order, so the shared text and image budgets cut content from later slides first. Top-level
 * helpers read run properties that fall back from a run's rPr to the list-style defaults.
 */
package dev.taltania.fileloom.office.pptx

import dev.taltania.fileloom.office.OfficeLiteException
import dev.taltania.fileloom.office.OfficeLiteLimits
import dev.taltania.fileloom.office.ooxml.OoxmlColorResolver
import dev.taltania.fileloom.office.ooxml.OoxmlColorScheme
import dev.taltania.fileloom.office.ooxml.OoxmlPackage
import dev.taltania.fileloom.office.ooxml.OoxmlRelationship
import dev.taltania.fileloom.office.ooxml.XmlNode
import java.io.File
import java.util.Locale

/**
 * Null for a null, blank or unparseable value; "120" reads as 120, while "1a" contains a hex
 * letter and reads as 26.
 */
private fun parseLegacyPptxCoordinate(value: String?): Long? {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isEmpty()) return null
    // Any hex letter in the value means it is read as base 16.
    val maybeHex = trimmed.any { it in 'a'..'f' || it in 'A'..'F' }
    return if (maybeHex) trimmed.toLongOrNull(radix = 16) else trimmed.toLongOrNull()
}

/**
 * Takes the first non-blank typeface among the latin, ea, cs and sym children in that order; null
 * when rPr is null or none has one.
 */
private fun parsePptxRunFontFamily(rPr: XmlNode?): String? {
    return listOf("latin", "ea", "cs", "sym")
        .asSequence()
        .mapNotNull { rPr?.child(it)?.attr("typeface")?.trim() }
        .firstOrNull { it.isNotEmpty() }
}

/**
 * Null when rPr or its strike attribute is missing, so callers can fall back to the list-style
 * default; sngStrike and dblStrike in any case are true, and every other value, such as noStrike,
 * is false.
 */
private fun parsePptxRunStrikethrough(rPr: XmlNode?): Boolean? {
    val raw = rPr?.attr("strike") ?: return null
    return when {
        raw.equals("sngStrike", ignoreCase = true) -> true
        raw.equals("dblStrike", ignoreCase = true) -> true
        else -> false
    }
}

/**
 * Signed: parseRuns treats a positive value as superscript and a negative one as subscript; a
 * missing or non-integer attribute is null so the default can apply.
 */
private fun parsePptxRunBaseline(rPr: XmlNode?): Int? =
    rPr?.attr("baseline")?.toIntOrNull()

/**
 * Parses a PresentationML (.pptx) package into a [PptxPresentation]: the slide size from
 * `ppt/presentation.xml`, then each slide of `sldIdLst` in order, its `p:spTree` shapes in
 * document order (groups flattened) as text shapes, fill shapes, lines, pictures, tables and
 * charts, and its background, falling back to the layout's and the master's. Colours resolve
 * through the master's theme and colour map. [limits] cap the slides, the text and the image
 * bytes; what is left out sets [PptxPresentation.truncated] with a warning. A missing
 * `presentation.xml` fails hard.
 */
internal class PptxParser(private val limits: OfficeLiteLimits) {

    // use closes the package whether parsing returns or throws; a new ParseRun per call keeps
    // counters, caches and warnings from carrying over between files.
    fun parse(file: File): PptxPresentation {
        OoxmlPackage(file, limits).use { pkg ->
            val presentation = pkg.readXml(PresentationPart)
                ?: throw OfficeLiteException("Missing $PresentationPart; not a PresentationML package")
            return ParseRun(pkg).parsePresentation(presentation)
        }
    }

    /** A slide, layout or master part with the relationships its r:id and r:embed refer to. */
    private class SlidePart(val name: String, val root: XmlNode, val relationships: Map<String, OoxmlRelationship>)

    /** What the shapes of one slide resolve against: colours, and the layout and master. */
    private class SlideContext(
        val part: SlidePart,
        val layout: SlidePart?,
        val master: SlidePart?,
        val scheme: OoxmlColorScheme,
        val colorMap: Map<String, String>,
    )

    /** A shape's fill as the three fields that every filled model carries. */
    private class Fill(val colorRgb: String?, val gradient: PptxLinearGradientFill?, val picture: PptxPictureFill?)

    // Per-parse state shared by every slide: the text and image limits are budgets across the
    // whole presentation, not per slide.
    private inner class ParseRun(private val pkg: OoxmlPackage) {
        /**
         * A set, so a warning raised many times, such as the image-budget one, appears once, in
         * the order first raised.
         */
        private val warnings = LinkedHashSet<String>()
        /** Layouts, masters and themes are shared by many slides, so each is read once. */
        private val sharedParts = HashMap<String, SlidePart?>()
        /**
         * Keyed by master part name, so each master's theme is parsed once and reused by every
         * slide under it.
         */
        private val themes = HashMap<String, OoxmlColorScheme>()
        /**
         * Characters kept so far across all runs; limitText adds to it and the slide loop stops
         * once it reaches maxTextChars.
         */
        private var totalChars = 0
        /**
         * Bytes of images accepted so far; checked before each image is read and increased after.
         */
        private var totalImageBytes = 0
        private var truncated = false

        fun parsePresentation(presentation: XmlNode): PptxPresentation {
            val size = presentation.child("sldSz")
            // Relationships of presentation.xml, which map each sldId's r:id to its slide part.
            val relationships = pkg.relationships(PresentationPart)
            val slides = mutableListOf<PptxSlide>()
            for (slideId in presentation.child("sldIdLst")?.children("sldId").orEmpty()) {
                // Checked before each slide, so a limit reached by the last slide does not set
                // truncated.
                if (slides.size >= limits.maxSlides || totalChars >= limits.maxTextChars) {
                    truncated = true
                    // When both limits are reached together, the warning names the slide limit.
                    val limit = if (slides.size >= limits.maxSlides) "Slide" else "Text"
                    warnings.add("$limit limit reached; remaining slides skipped")
                    break
                }
                // An sldId without r:id, or whose r:id is not among the presentation
                // relationships, is skipped without a warning.
                val target = slideId.attr(RelationshipNamespace, "id")?.let { relationships[it]?.target } ?: continue
                val slidePart = pkg.resolveTarget(PresentationPart, target)
                try {
                    // A slide part that cannot be read gives a warning instead of a slide; parsing
                    // continues with the next sldId.
                    readSlidePart(slidePart)?.let { slides.add(parseSlide(it)) } ?: warnings.add("Slide part missing: $slidePart")
                } catch (e: OfficeLiteException) {
                    // A malformed slide is dropped; the others are still read.
                    warnings.add("Slide skipped: ${e.message}")
                }
            }
            // cx and cy fall back to the default slide size when sldSz or either attribute is
            // missing or not a number.
            return PptxPresentation(
                slideWidthEmu = size?.attr("cx")?.toLongOrNull() ?: DefaultSlideWidthEmu,
                slideHeightEmu = size?.attr("cy")?.toLongOrNull() ?: DefaultSlideHeightEmu,
                slides = slides,
                truncated = truncated,
                warnings = warnings.toList(),
            )
        }

        /**
         * Null when the part is absent; its relationships are read with it so later r:id and
         * r:embed lookups stay within this SlidePart.
         */
        private fun readSlidePart(partName: String): SlidePart? {
            val root = pkg.readXml(partName) ?: return null
            return SlidePart(partName, root, pkg.relationships(partName))
        }

        /** The first part [from] relates to with a type ending in [typeSuffix], read once. */
        private fun relatedPart(from: SlidePart?, typeSuffix: String): SlidePart? {
            // Takes the first match in the relationship map's iteration order; a null source, such
            // as a slide without a layout, gives null.
            val rel = from?.relationships?.values?.firstOrNull { it.type.endsWith(typeSuffix) } ?: return null
            val partName = pkg.resolveTarget(from.name, rel.target)
            // A part already read is returned from sharedParts, so a layout used by twenty slides
            // is parsed once.
            return sharedParts.getOrPut(partName) { readSlidePart(partName) }
        }

        private fun parseSlide(part: SlidePart): PptxSlide {
            val layout = relatedPart(part, "/slideLayout")
            // The master is found from the layout, not from the slide, so a slide without a layout
            // gets neither.
            val master = relatedPart(layout, "/slideMaster")
            // With no master the empty scheme is used; a theme that throws is cached as the empty
            // scheme, so it is not parsed again.
            val scheme = master?.let { m ->
                themes.getOrPut(m.name) {
                    try {
                        // A theme that fails to parse leaves scheme colours unresolved.
                        OoxmlColorScheme.parse(relatedPart(m, "/theme")?.root)
                    } catch (e: OfficeLiteException) {
                        OoxmlColorScheme.empty
                    }
                }
            } ?: OoxmlColorScheme.empty
            // The master's clrMap is the base; a layout's and then the slide's overrideClrMapping
            // replace it whole.
            val colorMap = listOfNotNull(
                master?.root?.child("clrMap"),
                layout?.root?.descendant("clrMapOvr", "overrideClrMapping"),
                part.root.descendant("clrMapOvr", "overrideClrMapping"),
            ).lastOrNull()?.attributes.orEmpty()
            // Built once per slide and passed to every shape parser so colours resolve against the
            // same scheme and map.
            val context = SlideContext(part, layout, master, scheme, colorMap)
            val shapes = mutableListOf<PptxShape>()
            // The identity mapping keeps top-level frames as they are, already in slide
            // coordinates; a slide without cSld/spTree has no shapes.
            part.root.descendant("cSld", "spTree")?.let { collectShapes(it, context, shapes) { frame -> frame } }
            // The first of slide, layout and master that has a bg wins, and source keeps that part
            // so a background picture's r:embed resolves through the part that declared it.
            val background = listOf(part, layout, master).firstNotNullOfOrNull { source ->
                source?.root?.descendant("cSld", "bg")?.let { source to it }
            }
            // With no bg anywhere, the slide carries only its shapes and the model's default
            // background.
            val (source, bg) = background ?: return PptxSlide(shapes)
            // bgPr gives colour, gradient and picture; without bgPr, bgRef supplies only a colour
            // and the gradient and picture stay null.
            val bgPr = bg.child("bgPr")
            return PptxSlide(
                shapes = shapes,
                backgroundColorRgb = if (bgPr != null) {
                    OoxmlColorResolver.resolveFill(bgPr, scheme, colorMap)
                } else {
                    OoxmlColorResolver.resolveColorChild(bg.child("bgRef"), scheme, colorMap)
                },
                backgroundGradient = parseGradient(bgPr?.child("gradFill"), context),
                backgroundPicture = parsePictureFill(bgPr?.child("blipFill"), source),
            )
        }

        /**
         * Adds the shapes of [tree] in document order; a group's children are flattened, their
         * frames taken from the group's child space into the slide's by [mapFrame].
         */
        private fun collectShapes(
            tree: XmlNode,
            context: SlideContext,
            shapes: MutableList<PptxShape>,
            mapFrame: (PptxFrame) -> PptxFrame,
        ) {
            // Only sp, cxnSp, pic, graphicFrame and grpSp produce output; property elements such
            // as nvGrpSpPr and grpSpPr and any unknown element fall to null.
            for (node in tree.children) {
                val shape = when (node.name) {
                    "sp" -> parseShape(node, context)
                    "cxnSp" -> parseLine(node, node.child("spPr"), context)
                    "pic" -> parsePicture(node, context)
                    "graphicFrame" -> parseGraphicFrame(node, context)
                    "grpSp" -> {
                        val xfrm = node.descendant("grpSpPr", "xfrm")
                        // The child mapping first maps into this group's parent space and then
                        // applies every enclosing group's mapping up to the slide; the group
                        // itself adds no shape.
                        collectShapes(node, context, shapes) { frame -> mapFrame(mapGroupChild(xfrm, frame)) }
                        null
                    }
                    else -> null
                }
                // Each parser returns a frame in the current group's child space; mapFrame lifts
                // it to slide space before it is stored.
                if (shape != null) shapes.add(shape.withFrame(mapFrame(shape.frame)))
            }
        }

        /**
         * A group without off leaves child frames unchanged; with off (1000, 2000, 400×200), chOff
         * (0, 0) and chExt 800×400 the scale is 0.5, so child (200, 100, 80×40) becomes (1100,
         * 2050, 40×20).
         */
        private fun mapGroupChild(xfrm: XmlNode?, frame: PptxFrame): PptxFrame {
            val off = frameOf(xfrm) ?: return frame
            val childOffset = xfrm?.child("chOff")
            val childExtent = xfrm?.child("chExt")
            val childX = childOffset?.attr("x")?.toLongOrNull() ?: 0L
            val childY = childOffset?.attr("y")?.toLongOrNull() ?: 0L
            // A zero child extent would divide by zero, so the scale stays 1 there.
            val scaleX = childExtent?.attr("cx")?.toLongOrNull()?.takeIf { it > 0 }?.let { off.widthEmu.toDouble() / it } ?: 1.0
            val scaleY = childExtent?.attr("cy")?.toLongOrNull()?.takeIf { it > 0 }?.let { off.heightEmu.toDouble() / it } ?: 1.0
            // Products are truncated toward zero by toLong, so sub-EMU fractions are dropped.
            return PptxFrame(
                xEmu = off.xEmu + ((frame.xEmu - childX) * scaleX).toLong(),
                yEmu = off.yEmu + ((frame.yEmu - childY) * scaleY).toLong(),
                widthEmu = (frame.widthEmu * scaleX).toLong(),
                heightEmu = (frame.heightEmu * scaleY).toLong(),
            )
        }

        /**
         * Returns the same instance when the frame is unchanged, so shapes outside groups are not
         * copied; the when has no else branch, so each shape type needs its own copy here.
         */
        private fun PptxShape.withFrame(frame: PptxFrame): PptxShape =
            if (frame == this.frame) this else when (this) {
                is PptxTextShape -> copy(frame = frame)
                is PptxFillShape -> copy(frame = frame)
                is PptxLine -> copy(frame = frame)
                is PptxPicture -> copy(frame = frame)
                is PptxTable -> copy(frame = frame)
                is PptxChart -> copy(frame = frame)
            }

        /**
         * Null without an off child so callers can fall back to a placeholder frame; a missing ext
         * gives zero size, not null.
         */
        private fun frameOf(xfrm: XmlNode?): PptxFrame? {
            val off = xfrm?.child("off") ?: return null
            val ext = xfrm.child("ext")
            return PptxFrame(
                xEmu = off.attr("x")?.toLongOrNull() ?: 0L,
                yEmu = off.attr("y")?.toLongOrNull() ?: 0L,
                widthEmu = ext?.attr("cx")?.toLongOrNull() ?: 0L,
                heightEmu = ext?.attr("cy")?.toLongOrNull() ?: 0L,
            )
        }

        /**
         * No xfrm gives the identity; rot 5400000 gives 90 degrees, and flipH or flipV are on only
         * for "1" or "true".
         */
        private fun transformOf(xfrm: XmlNode?): PptxTransform {
            if (xfrm == null) return PptxTransform.Identity
            return PptxTransform(
                // rot is in 60,000ths of a degree.
                rotationDegrees = (xfrm.attr("rot")?.toLongOrNull() ?: 0L) / 60_000f,
                flipHorizontal = xfrm.attr("flipH").isXmlTrue(),
                flipVertical = xfrm.attr("flipV").isXmlTrue(),
            )
        }

        /**
         * The shape's own frame, or for a placeholder without one the frame of the matching
         * placeholder (same type, else same idx) in the layout, else in the master.
         */
        private fun shapeFrame(shape: XmlNode, xfrm: XmlNode?, context: SlideContext): PptxFrame {
            // An explicit off wins even when ext is missing.
            frameOf(xfrm)?.let { return it }
            // A non-placeholder without xfrm gets an empty frame at the origin.
            val placeholder = shape.firstDescendant("ph") ?: return PptxFrame(0, 0, 0, 0)
            for (inherited in listOfNotNull(context.layout, context.master)) {
                // Only direct children of the inherited spTree are searched, so placeholders
                // nested in groups there are not matched.
                val candidates = inherited.root.descendant("cSld", "spTree")?.children.orEmpty()
                    .mapNotNull { node -> node.firstDescendant("ph")?.let { node to it } }
                // Type is tried first; when the placeholder has a type that no inherited shape
                // shares, or has none, idx is tried next.
                val match = placeholder.attr("type")?.let { type -> candidates.firstOrNull { it.second.attr("type") == type } }
                    ?: placeholder.attr("idx")?.let { idx -> candidates.firstOrNull { it.second.attr("idx") == idx } }
                // A layout match without its own xfrm does not end the search; the master is tried
                // next.
                match?.first?.descendant("spPr", "xfrm")?.let(::frameOf)?.let { return it }
            }
            return PptxFrame(0, 0, 0, 0)
        }

        private fun parseShape(sp: XmlNode, context: SlideContext): PptxShape? {
            val spPr = sp.child("spPr")
            val geometry = presetGeometry(spPr)
            // Shapes whose preset is a line or connector are parsed as lines and are dropped when
            // they have no stroke.
            if (geometry in LineGeometries) return parseLine(sp, spPr, context)
            val xfrm = spPr?.child("xfrm")
            val frame = shapeFrame(sp, xfrm, context)
            val fill = fillOf(sp, spPr, context)
            // Text is parsed before the model is chosen, so any characters it holds count toward
            // the text budget either way.
            val paragraphs = sp.child("txBody")?.let { parseTextBody(it, context) }.orEmpty()
            // No txBody, or runs that are all empty, gives a PptxFillShape; a body holding only a
            // line break has the text "\n" and stays a text shape.
            if (paragraphs.none { it.text.isNotEmpty() }) {
                return PptxFillShape(
                    frame = frame,
                    transform = transformOf(xfrm),
                    fillColorRgb = fill.colorRgb,
                    fillGradient = fill.gradient,
                    fillPicture = fill.picture,
                    stroke = strokeOf(sp, spPr, context),
                    geometry = geometry,
                    geometryAdjustments = adjustmentsOf(spPr),
                    customGeometry = customGeometryOf(spPr),
                    shadow = shadowOf(spPr, context),
                )
            }
            // bodyPr gives the anchor, anchorCtr, insets, wrap and autofit; only wrap="none" turns
            // wrapping off, so a missing attribute wraps.
            val bodyPr = sp.descendant("txBody", "bodyPr")
            return PptxTextShape(
                frame = frame,
                transform = transformOf(xfrm),
                paragraphs = paragraphs,
                fillColorRgb = fill.colorRgb,
                fillGradient = fill.gradient,
                fillPicture = fill.picture,
                stroke = strokeOf(sp, spPr, context),
                geometry = geometry,
                geometryAdjustments = adjustmentsOf(spPr),
                customGeometry = customGeometryOf(spPr),
                verticalAnchor = verticalAnchorOf(bodyPr?.attr("anchor")),
                horizontalAnchor = if (bodyPr?.attr("anchorCtr").isXmlTrue()) PptxHorizontalAnchor.CENTER else PptxHorizontalAnchor.START,
                textInsets = insetsOf(bodyPr, "lIns", "rIns", "tIns", "bIns"),
                wrapText = bodyPr?.attr("wrap") != "none",
                autoFit = when {
                    // normAutofit is checked first, so it wins when both children are present.
                    bodyPr?.child("normAutofit") != null -> PptxTextAutofit.NORMAL
                    bodyPr?.child("spAutoFit") != null -> PptxTextAutofit.SHAPE
                    else -> PptxTextAutofit.NONE
                },
                shadow = shadowOf(spPr, context),
            )
        }

        /** A connector, or a shape whose preset is a line; null when it has no stroke to draw. */
        private fun parseLine(shape: XmlNode, spPr: XmlNode?, context: SlideContext): PptxLine? {
            val xfrm = spPr?.child("xfrm")
            val ln = spPr?.child("ln")
            // The return inside the argument list leaves parseLine with null before any PptxLine
            // is built when no stroke colour resolves; presetGeometry is consulted only when
            // prstGeom exists, so a connector without one is LINE rather than RECT.
            return PptxLine(
                frame = shapeFrame(shape, xfrm, context),
                transform = transformOf(xfrm),
                stroke = strokeOf(shape, spPr, context) ?: return null,
                startArrow = arrowOf(ln?.child("headEnd")),
                endArrow = arrowOf(ln?.child("tailEnd")),
                geometry = spPr?.child("prstGeom")?.let { presetGeometry(spPr) } ?: PptxGeometry.LINE,
                geometryAdjustments = adjustmentsOf(spPr),
                shadow = shadowOf(spPr, context),
            )
        }

        /**
         * headEnd gives the start arrow and tailEnd the end arrow; a missing element or type, or
         * any other type such as none, gives no arrow.
         */
        private fun arrowOf(end: XmlNode?): PptxLineArrow? {
            val shape = when (end?.attr("type")) {
                "triangle" -> PptxLineArrowShape.TRIANGLE
                "stealth" -> PptxLineArrowShape.STEALTH
                "arrow" -> PptxLineArrowShape.OPEN
                "diamond" -> PptxLineArrowShape.DIAMOND
                "oval" -> PptxLineArrowShape.OVAL
                else -> return null
            }
            // w and len are MEDIUM when missing or not sm or lg.
            fun size(value: String?) = when (value) {
                "sm" -> PptxLineArrowSize.SMALL
                "lg" -> PptxLineArrowSize.LARGE
                else -> PptxLineArrowSize.MEDIUM
            }
            return PptxLineArrow(shape, size(end.attr("w")), size(end.attr("len")))
        }

        /**
         * A picture is dropped entirely when its blip has no r:embed, its relationship is missing,
         * or readImage declines the image.
         */
        private fun parsePicture(pic: XmlNode, context: SlideContext): PptxPicture? {
            val spPr = pic.child("spPr")
            val blipFill = pic.child("blipFill")
            val blip = blipFill?.child("blip") ?: return null
            val image = readImage(blip, context.part) ?: return null
            val xfrm = spPr?.child("xfrm")
            // fillOf reads the picture's spPr, so a fill behind the image is kept apart from the
            // image bytes.
            val fill = fillOf(pic, spPr, context)
            val lum = blip.child("lum")
            // biLevel thresh 50000 becomes 0.5; contrast 20000 becomes a scale of 1.2 and -50000 a
            // scale of 0.5; clrChange's clrFrom colour is the one treated as transparent.
            return PptxPicture(
                frame = shapeFrame(pic, xfrm, context),
                transform = transformOf(xfrm),
                bytes = image.first,
                contentType = image.second,
                fillColorRgb = fill.colorRgb,
                fillGradient = fill.gradient,
                fillPicture = fill.picture,
                stroke = strokeOf(pic, spPr, context),
                crop = cropOf(blipFill),
                effects = PptxPictureEffects(
                    grayscale = blip.child("grayscl") != null,
                    blackWhiteThreshold = blip.child("biLevel")?.attr("thresh")?.toIntOrNull()?.let { it / 100_000f },
                    transparentColorRgb = OoxmlColorResolver.resolveColorChild(
                        blip.descendant("clrChange", "clrFrom"), context.scheme, context.colorMap,
                    ),
                    // bright and contrast are in 1000ths of a percent: 20000 is +20 %.
                    brightnessOffset = lum?.attr("bright")?.toIntOrNull()?.let { it / 100_000f },
                    contrastScale = lum?.attr("contrast")?.toIntOrNull()?.let { 1f + it / 100_000f },
                ),
                shadow = shadowOf(spPr, context),
            )
        }

        /** srcRect edges in 1000ths of a percent; null without a srcRect. */
        private fun cropOf(blipFill: XmlNode?): PptxPictureCrop? {
            // Edges keep their source units: l=25000 cuts a quarter of the width from the left; a
            // missing edge is 0.
            val rect = blipFill?.child("srcRect") ?: return null
            return PptxPictureCrop(
                left = rect.attr("l")?.toIntOrNull() ?: 0,
                top = rect.attr("t")?.toIntOrNull() ?: 0,
                right = rect.attr("r")?.toIntOrNull() ?: 0,
                bottom = rect.attr("b")?.toIntOrNull() ?: 0,
            )
        }

        /**
         * The blip's bytes and content type through [part]'s relationships; an image past
         * maxImageBytes or the maxTotalImageBytes budget is skipped with a warning.
         */
        private fun readImage(blip: XmlNode, part: SlidePart): Pair<ByteArray, String?>? {
            // The relationship is looked up in the part holding the blip, which is why backgrounds
            // pass their source part rather than the slide.
            val rel = blip.attr(RelationshipNamespace, "embed")?.let { part.relationships[it] } ?: return null
            val partName = pkg.resolveTarget(part.name, rel.target)
            // Once the total reaches maxTotalImageBytes every later image is skipped; the image
            // whose bytes reach the budget is still kept.
            if (totalImageBytes >= limits.maxTotalImageBytes) {
                warnings.add("Image budget exhausted; remaining images skipped")
                return null
            }
            val bytes =
                try {
                    // readBytes is capped at maxImageBytes; an OfficeLiteException from it is
                    // reported as an oversized image, and a null result drops the image without a
                    // warning.
                    pkg.readBytes(partName, limits.maxImageBytes) ?: return null
                } catch (e: OfficeLiteException) {
                    warnings.add("Oversized image skipped: $partName")
                    return null
                }
            totalImageBytes += bytes.size
            // The content type comes from the lower-cased extension, so "image1.JPG" gives
            // image/jpeg; an unlisted extension gives null with the bytes still returned.
            return bytes to ImageContentTypes[partName.substringAfterLast('.').lowercase(Locale.ROOT)]
        }

        private fun parsePictureFill(blipFill: XmlNode?, part: SlidePart): PptxPictureFill? {
            val blip = blipFill?.child("blip") ?: return null
            // Picture fills share the image budget with pictures, so a background image can use up
            // what later slides would need.
            val image = readImage(blip, part) ?: return null
            val fillRect = blipFill.descendant("stretch", "fillRect")
            val tile = blipFill.child("tile")
            // flip is read by letters: "xy" flips both ways, "x" only horizontally, and a missing
            // value or "none" neither.
            val flip = tile?.attr("flip").orEmpty()
            // alphaModFix amt 50000 gives 0.5 and its absence full opacity; tile sx 50000 gives
            // 0.5 and a missing scale 1.
            return PptxPictureFill(
                bytes = image.first,
                contentType = image.second,
                crop = cropOf(blipFill),
                // fillRect insets are in 1000ths of a percent, kept here as fractions.
                stretch = fillRect?.let {
                    PptxPictureStretch(
                        left = (it.attr("l")?.toIntOrNull() ?: 0) / 100_000f,
                        top = (it.attr("t")?.toIntOrNull() ?: 0) / 100_000f,
                        right = (it.attr("r")?.toIntOrNull() ?: 0) / 100_000f,
                        bottom = (it.attr("b")?.toIntOrNull() ?: 0) / 100_000f,
                    )
                },
                tile = tile != null,
                alpha = blip.child("alphaModFix")?.attr("amt")?.toIntOrNull()?.let { it / 100_000f } ?: 1f,
                tileScaleX = tile?.attr("sx")?.toIntOrNull()?.let { it / 100_000f } ?: 1f,
                tileScaleY = tile?.attr("sy")?.toIntOrNull()?.let { it / 100_000f } ?: 1f,
                tileOffsetXEmu = tile?.attr("tx")?.toLongOrNull() ?: 0L,
                tileOffsetYEmu = tile?.attr("ty")?.toLongOrNull() ?: 0L,
                tileFlipHorizontal = 'x' in flip,
                tileFlipVertical = 'y' in flip,
            )
        }

        /** The spPr fill; without one of its own, the p:style fillRef colour. */
        private fun fillOf(shape: XmlNode, spPr: XmlNode?, context: SlideContext): Fill {
            // Only a direct fill element of spPr counts; with none, the style's fillRef colour is
            // used and there is no gradient or picture.
            if (spPr?.children?.any { it.name in FillElements } != true) {
                // A fillRef with idx 0 is ignored, which yields a null colour.
                val fillRef = shape.descendant("style", "fillRef")?.takeIf { it.attr("idx") != "0" }
                return Fill(OoxmlColorResolver.resolveColorChild(fillRef, context.scheme, context.colorMap), null, null)
            }
            // noFill, pattFill and grpFill count as present, so they block the fillRef fallback
            // although no gradient or picture is read for them.
            return Fill(
                OoxmlColorResolver.resolveFill(spPr, context.scheme, context.colorMap),
                parseGradient(spPr.child("gradFill"), context),
                parsePictureFill(spPr.child("blipFill"), context.part),
            )
        }

        /** gsLst stops sorted by position; a path gradient is RADIAL, centred by fillToRect. */
        private fun parseGradient(gradFill: XmlNode?, context: SlideContext): PptxLinearGradientFill? {
            if (gradFill == null) return null
            // Stops without a resolvable colour are dropped, and a missing pos puts the stop at 0.
            val stops = gradFill.child("gsLst")?.children("gs").orEmpty().mapNotNull { gs ->
                val color = OoxmlColorResolver.resolveColorChild(gs, context.scheme, context.colorMap) ?: return@mapNotNull null
                // pos is in 1000ths of a percent: 50000 is halfway.
                PptxGradientStop((gs.attr("pos")?.toIntOrNull() ?: 0) / 100_000f, color)
            }.sortedWith(PptxParseRunLinearGradientFillComparator<PptxGradientStop>())
            // A gradFill with no usable stops counts as no gradient.
            if (stops.isEmpty()) return null
            val path = gradFill.child("path")
            // Any path element makes the gradient radial; only the four exact corner rectangles
            // move the centre, and every other fillToRect, or none, gives CENTER.
            if (path != null) {
                val rect = path.child("fillToRect")
                val l = rect?.attr("l")?.toIntOrNull() ?: 0
                val t = rect?.attr("t")?.toIntOrNull() ?: 0
                val r = rect?.attr("r")?.toIntOrNull() ?: 0
                val b = rect?.attr("b")?.toIntOrNull() ?: 0
                // fillToRect insets the focus from each edge: 50 % on every side is the centre,
                // while l=0 t=0 r=100 % b=100 % puts it in the top-left corner.
                val center = when {
                    l == 0 && t == 0 && r == 100_000 && b == 100_000 -> PptxRadialGradientCenter.TOP_LEFT
                    l == 100_000 && t == 0 && r == 0 && b == 100_000 -> PptxRadialGradientCenter.TOP_RIGHT
                    l == 0 && t == 100_000 && r == 100_000 && b == 0 -> PptxRadialGradientCenter.BOTTOM_LEFT
                    l == 100_000 && t == 100_000 && r == 0 && b == 0 -> PptxRadialGradientCenter.BOTTOM_RIGHT
                    else -> PptxRadialGradientCenter.CENTER
                }
                return PptxLinearGradientFill(stops, kind = PptxGradientKind.RADIAL, radialCenter = center)
            }
            // Without lin the model's default angle applies; ang 5400000 gives 90 degrees.
            val angle = gradFill.child("lin")?.attr("ang")?.toLongOrNull() ?: return PptxLinearGradientFill(stops)
            return PptxLinearGradientFill(stops, angleDegrees = angle / 60_000f)
        }

        /** a:ln, its colour from solidFill or else the p:style lnRef; null for noFill or no colour. */
        private fun strokeOf(shape: XmlNode, spPr: XmlNode?, context: SlideContext): PptxStroke? {
            // An explicit noFill removes the line even when the style's lnRef has a colour.
            val ln = spPr?.child("ln")
            if (ln?.child("noFill") != null) return null
            // Only solidFill is read for the line colour; a line without it, gradient lines
            // included, takes the lnRef colour or none.
            val color = OoxmlColorResolver.resolveColorChild(ln?.child("solidFill"), context.scheme, context.colorMap)
                ?: OoxmlColorResolver.resolveColorChild(shape.descendant("style", "lnRef"), context.scheme, context.colorMap)
                ?: return null
            return strokeWithColor(ln, color)
        }

        /**
         * Shared with table borders; a missing w gives 12,700 EMU, one point. Several dash presets
         * share one style and any other or missing value is SOLID; a missing or rnd cap is ROUND.
         */
        private fun strokeWithColor(ln: XmlNode?, color: String): PptxStroke =
            PptxStroke(
                colorRgb = color,
                widthEmu = ln?.attr("w")?.toLongOrNull() ?: 12_700L,
                dashStyle = when (ln?.child("prstDash")?.attr("val")) {
                    "dash", "sysDash" -> PptxDashStyle.DASH
                    "lgDash" -> PptxDashStyle.LARGE_DASH
                    "dot", "sysDot" -> PptxDashStyle.DOT
                    "dashDot", "sysDashDot" -> PptxDashStyle.DASH_DOT
                    "lgDashDot", "lgDashDotDot", "sysDashDotDot" -> PptxDashStyle.LARGE_DASH_DOT
                    else -> PptxDashStyle.SOLID
                },
                cap = when (ln?.attr("cap")) {
                    "flat" -> PptxLineCap.FLAT
                    "sq" -> PptxLineCap.SQUARE
                    else -> PptxLineCap.ROUND
                },
                join = when {
                    // The join is chosen by child element: round beats bevel, and neither gives
                    // MITER.
                    ln?.child("round") != null -> PptxLineJoin.ROUND
                    ln?.child("bevel") != null -> PptxLineJoin.BEVEL
                    else -> PptxLineJoin.MITER
                },
            )

        private fun shadowOf(spPr: XmlNode?, context: SlideContext): PptxOuterShadow? {
            // Only an outerShdw inside effectLst is used; any other shadow element gives none.
            val shadow = spPr?.descendant("effectLst", "outerShdw") ?: return null
            val color = OoxmlColorResolver.resolveColorChild(shadow, context.scheme, context.colorMap) ?: return null
            // An alpha modifier makes the resolved colour AARRGGBB; the alpha is split off.
            val alpha = if (color.length == 8) color.substring(0, 2).toInt(16) / 255f else 1f
            // A colour of 80FF0000 gives alpha 128/255, about 0.5, and colour FF0000; dir 2700000
            // is 45 degrees.
            return PptxOuterShadow(
                colorRgb = color.takeLast(6),
                alpha = alpha,
                blurRadiusEmu = shadow.attr("blurRad")?.toLongOrNull() ?: 0L,
                distanceEmu = shadow.attr("dist")?.toLongOrNull() ?: 0L,
                directionDegrees = (shadow.attr("dir")?.toLongOrNull() ?: 0L) / 60_000f,
            )
        }

        /**
         * "round2SameRect" is ROUND_2_SAME_RECT, and "rtTriangle" RIGHT_TRIANGLE; a missing or
         * unknown preset is RECT.
         */
        private fun presetGeometry(spPr: XmlNode?): PptxGeometry {
            // No spPr or prstGeom, or no prst attribute, gives RECT.
            val preset = spPr?.child("prstGeom")?.attr("prst") ?: return PptxGeometry.RECT
            // Taken out because the general rule would give RT_TRIANGLE.
            if (preset == "rtTriangle") return PptxGeometry.RIGHT_TRIANGLE
            // Underscores go between a lower-case letter and a capital or digit, and between a
            // digit and a letter: "straightConnector1" gives STRAIGHT_CONNECTOR_1 and
            // "wedgeRectCallout" WEDGE_RECT_CALLOUT.
            val name = preset.replace(Regex("(?<=[a-z])(?=[A-Z0-9])|(?<=[0-9])(?=[A-Za-z])"), "_").uppercase(Locale.ROOT)
            return PptxGeometry.entries.firstOrNull { it.name == name } ?: PptxGeometry.RECT
        }

        /** avLst guides written as "val N"; other formulas are not evaluated. */
        private fun adjustmentsOf(spPr: XmlNode?): PptxGeometryAdjustments {
            val guides = spPr?.descendant("prstGeom", "avLst")?.children("gd").orEmpty().mapNotNull { gd ->
                val value = gd.attr("fmla")?.removePrefix("val ")?.trim()?.toIntOrNull() ?: return@mapNotNull null
                (gd.attr("name") ?: return@mapNotNull null) to value
            }
            // toMap keeps the last value when a name repeats.
            return if (guides.isEmpty()) PptxGeometryAdjustments.Empty else PptxGeometryAdjustments(guides.toMap())
        }

        private fun customGeometryOf(spPr: XmlNode?): PptxCustomGeometry? {
            // Null only when custGeom or its pathLst is missing; an empty pathLst gives a geometry
            // without paths.
            val pathList = spPr?.descendant("custGeom", "pathLst") ?: return null
            fun point(pt: XmlNode?): PptxCustomGeometryPoint? {
                val x = parseLegacyPptxCoordinate(pt?.attr("x")) ?: return null
                val y = parseLegacyPptxCoordinate(pt?.attr("y")) ?: return null
                return PptxCustomGeometryPoint(x, y)
            }
            val paths = pathList.children("path").map { path ->
                val commands = path.children.mapNotNull { command ->
                    val points = command.children("pt").map(::point)
                    // A pt whose x or y does not parse becomes null in points; moveTo and lnTo use
                    // the first point and are dropped when it is missing or null. arcTo has no
                    // points: missing radii are 0, and stAng 5400000 is 90 degrees.
                    when (command.name) {
                        "moveTo" -> points.firstOrNull()?.let { PptxCustomGeometryCommand.MoveTo(it) }
                        "lnTo" -> points.firstOrNull()?.let { PptxCustomGeometryCommand.LineTo(it) }
                        "quadBezTo" -> if (points.size == 2 && null !in points) {
                            // Bezier commands are kept only with exactly the expected count of
                            // valid points, two for quadBezTo and three for cubicBezTo; otherwise
                            // they are dropped.
                            PptxCustomGeometryCommand.QuadTo(points[0]!!, points[1]!!)
                        } else {
                            null
                        }
                        "cubicBezTo" -> if (points.size == 3 && null !in points) {
                            PptxCustomGeometryCommand.CubicTo(points[0]!!, points[1]!!, points[2]!!)
                        } else {
                            null
                        }
                        "arcTo" -> PptxCustomGeometryCommand.ArcTo(
                            widthRadius = parseLegacyPptxCoordinate(command.attr("wR")) ?: 0L,
                            heightRadius = parseLegacyPptxCoordinate(command.attr("hR")) ?: 0L,
                            startAngleDegrees = (command.attr("stAng")?.toLongOrNull() ?: 0L) / 60_000f,
                            sweepAngleDegrees = (command.attr("swAng")?.toLongOrNull() ?: 0L) / 60_000f,
                        )
                        "close" -> PptxCustomGeometryCommand.Close
                        else -> null
                    }
                }
                // A missing or unparseable w or h is passed as null.
                PptxCustomGeometryPath(parseLegacyPptxCoordinate(path.attr("w")), parseLegacyPptxCoordinate(path.attr("h")), commands)
            }
            return PptxCustomGeometry(paths)
        }

        /**
         * Only ctr and b are mapped; t, a missing anchor and any other value are TOP.
         */
        private fun verticalAnchorOf(anchor: String?): PptxVerticalAnchor =
            when (anchor) {
                "ctr" -> PptxVerticalAnchor.CENTER
                "b" -> PptxVerticalAnchor.BOTTOM
                else -> PptxVerticalAnchor.TOP
            }

        /** Insets in EMU from the named attributes; each missing one keeps the default. */
        private fun insetsOf(node: XmlNode?, left: String, right: String, top: String, bottom: String) =
            PptxTextInsets(
                leftEmu = node?.attr(left)?.toLongOrNull() ?: PptxTextInsets.DefaultLeftRightEmu,
                rightEmu = node?.attr(right)?.toLongOrNull() ?: PptxTextInsets.DefaultLeftRightEmu,
                topEmu = node?.attr(top)?.toLongOrNull() ?: PptxTextInsets.DefaultTopBottomEmu,
                bottomEmu = node?.attr(bottom)?.toLongOrNull() ?: PptxTextInsets.DefaultTopBottomEmu,
            )

        /**
         * The paragraphs of a txBody; the lstStyle level properties apply under each paragraph's
         * own pPr and under each run's rPr.
         */
        private fun parseTextBody(txBody: XmlNode, context: SlideContext): List<PptxParagraph> {
            val listStyle = txBody.child("lstStyle")
            // Numbered bullets count up through consecutive paragraphs of a level.
            val counters = HashMap<Int, Int>()
            return txBody.children("p").map { p ->
                val pPr = p.child("pPr")
                val level = pPr?.attr("lvl")?.toIntOrNull() ?: 0
                // lstStyle levels are numbered from 1, so lvl 0 reads lvl1pPr.
                val levelPr = listStyle?.child("lvl${level + 1}pPr")
                // Each attribute and child falls back separately, so a paragraph can take algn
                // from its own pPr and marL from the level style.
                fun attr(name: String) = pPr?.attr(name) ?: levelPr?.attr(name)
                fun child(name: String) = pPr?.child(name) ?: levelPr?.child(name)
                // Going back to a shallower level resets deeper counters: numbered levels 0, 1, 1,
                // 0, 1 give 1., 1., 2., 2., 1.
                counters.keys.removeAll { it > level }
                val autoNumber = child("buAutoNum")
                val bullet = when {
                    // buNone from either pPr or the level style wins over any numbered or
                    // character bullet.
                    child("buNone") != null -> null
                    autoNumber != null -> {
                        // The first numbered paragraph at a level starts at startAt, or 1; later
                        // ones add 1 to the stored count and ignore startAt.
                        val number = counters[level]?.plus(1) ?: autoNumber.attr("startAt")?.toIntOrNull() ?: 1
                        counters[level] = number
                        autoNumberText(autoNumber.attr("type").orEmpty(), number)
                    }
                    else -> child("buChar")?.attr("char")
                }
                // A paragraph at this level that is not numbered ends the sequence, so the next
                // numbered one starts again.
                if (autoNumber == null) counters.remove(level)
                // Runs fall back to the level's defRPr; bullet colour and size are read only when
                // there is a bullet, and buSzPct 75000 gives 75.
                PptxParagraph(
                    runs = parseRuns(p, levelPr?.child("defRPr"), context),
                    alignment = when (attr("algn")) {
                        "ctr" -> PptxAlignment.CENTER
                        "r" -> PptxAlignment.END
                        "just", "dist" -> PptxAlignment.JUSTIFY
                        else -> PptxAlignment.START
                    },
                    bullet = bullet,
                    bulletColorRgb = bullet?.let { OoxmlColorResolver.resolveColorChild(child("buClr"), context.scheme, context.colorMap) },
                    // buSzPct is in 1000ths of a percent; kept as hundredths of the text size.
                    bulletSizeHundredths = bullet?.let { child("buSzPct")?.attr("val")?.toIntOrNull()?.div(1_000) },
                    indentLevel = level,
                    marginLeftEmu = attr("marL")?.toLongOrNull() ?: 0L,
                    marginRightEmu = attr("marR")?.toLongOrNull() ?: 0L,
                    indentEmu = attr("indent")?.toLongOrNull() ?: 0L,
                    spacingBefore = spacingOf(child("spcBef")),
                    spacingAfter = spacingOf(child("spcAft")),
                    lineSpacing = spacingOf(child("lnSpc")),
                )
            }
        }

        /** spcPts in hundredths of a point, or spcPct in 1000ths of a percent. */
        private fun spacingOf(spacing: XmlNode?): PptxSpacing {
            spacing?.child("spcPts")?.attr("val")?.toIntOrNull()?.let { return PptxSpacing(pointsHundredths = it) }
            // spcPts wins when both are present; spcPct 150000 is kept as 150, meaning 150 %.
            spacing?.child("spcPct")?.attr("val")?.toIntOrNull()?.let { return PptxSpacing(percent = it / 1_000) }
            return PptxSpacing.None
        }

        /** "arabicPeriod" 3 is "3.", "alphaUcParenR" 2 is "B)", "romanLcPeriod" 4 is "iv.". */
        private fun autoNumberText(type: String, number: Int): String {
            // Only the alpha and roman prefixes change the digits; any other type, an empty one
            // included, uses decimal.
            val digits = when {
                type.startsWith("alphaLc") -> alphabetic(number).lowercase(Locale.ROOT)
                type.startsWith("alphaUc") -> alphabetic(number)
                type.startsWith("romanLc") -> roman(number).lowercase(Locale.ROOT)
                type.startsWith("romanUc") -> roman(number)
                else -> number.toString()
            }
            // "arabicParenBoth" 5 gives "(5)", "arabicPlain" 5 gives "5", and any other ending
            // gives a trailing period.
            return when {
                type.endsWith("ParenBoth") -> "($digits)"
                type.endsWith("ParenR") -> "$digits)"
                type.endsWith("Plain") -> digits
                else -> "$digits."
            }
        }

        /**
         * 1 gives A, 26 Z, 27 AA and 53 BA; 0 or less gives an empty string.
         */
        private fun alphabetic(number: Int): String =
            if (number <= 0) "" else alphabetic((number - 1) / 26) + ('A' + (number - 1) % 26)

        /**
         * Subtracts each value greedily from largest to smallest: 1994 gives MCMXCIV, and 0 an
         * empty string.
         */
        private fun roman(number: Int): String {
            var rest = number
            return RomanNumerals.joinToString("") { (value, numeral) ->
                val count = rest / value
                rest %= value
                numeral.repeat(count)
            }
        }

        /**
         * Only r, fld and br children produce runs; r and fld take their t text and br becomes a
         * single "\n" run.
         */
        private fun parseRuns(p: XmlNode, defaultRunProps: XmlNode?, context: SlideContext): List<PptxRun> =
            p.children.mapNotNull { node ->
                val text = when (node.name) {
                    "r", "fld" -> node.child("t")?.text.orEmpty()
                    "br" -> "\n"
                    else -> return@mapNotNull null
                }
                val rPr = node.child("rPr")
                // Each attribute falls back separately from rPr to the level's defRPr.
                fun attr(name: String) = rPr?.attr(name) ?: defaultRunProps?.attr(name)
                // A baseline of 0, missing or not, gives neither superscript nor subscript.
                val baseline = parsePptxRunBaseline(rPr) ?: parsePptxRunBaseline(defaultRunProps) ?: 0
                // Any u value except none underlines; the colour comes only from a solidFill in
                // rPr or else in the defaults.
                PptxRun(
                    text = limitText(text),
                    bold = attr("b").isXmlTrue(),
                    italic = attr("i").isXmlTrue(),
                    underline = attr("u").let { it != null && it != "none" },
                    strikethrough = parsePptxRunStrikethrough(rPr) ?: parsePptxRunStrikethrough(defaultRunProps) ?: false,
                    superscript = baseline > 0,
                    subscript = baseline < 0,
                    fontSizeHundredths = attr("sz")?.toIntOrNull(),
                    colorRgb = OoxmlColorResolver.resolveColorChild(
                        rPr?.child("solidFill") ?: defaultRunProps?.child("solidFill"), context.scheme, context.colorMap,
                    ),
                    fontFamily = parsePptxRunFontFamily(rPr) ?: parsePptxRunFontFamily(defaultRunProps),
                )
            }

        /** Cuts [text] to what is left of maxTextChars, setting truncated when it cuts. */
        private fun limitText(text: String): String {
            // With maxTextChars 100 and 95 used, "abcdefgh" is cut to "abcde" and later text to
            // "".
            val remaining = (limits.maxTextChars - totalChars).coerceAtLeast(0)
            val kept = if (text.length > remaining) {
                // Each cut sets truncated; the repeated warning collapses to one entry in the set.
                truncated = true
                warnings.add("Text limit reached; remaining text skipped")
                text.substring(0, remaining)
            } else {
                text
            }
            totalChars += kept.length
            return kept
        }

        /**
         * A table is checked before a chart; a graphicData with neither gives null.
         */
        private fun parseGraphicFrame(frame: XmlNode, context: SlideContext): PptxShape? {
            val data = frame.descendant("graphic", "graphicData") ?: return null
            val xfrm = frame.child("xfrm")
            val bounds = shapeFrame(frame, xfrm, context)
            // Tables and charts take the frame and transform of the graphicFrame's own xfrm.
            data.child("tbl")?.let { return parseTable(it, bounds, transformOf(xfrm), context) }
            val chartId = data.child("chart")?.attr(RelationshipNamespace, "id") ?: return null
            return parseChart(chartId, bounds, transformOf(xfrm), context)
        }

        private fun parseTable(tbl: XmlNode, frame: PptxFrame, transform: PptxTransform, context: SlideContext): PptxTable {
            val rows = tbl.children("tr").map { tr ->
                var columnIndex = 0
                // Rows keep all their cells, so gridSpan and merge flags decide each cell's
                // column.
                val cells = tr.children("tc").mapNotNull { tc ->
                    val span = (tc.attr("gridSpan")?.toIntOrNull() ?: 1).coerceAtLeast(1)
                    // columnIndex advances before the merge check, so with gridSpan 2 then 1 the
                    // cells sit at columns 0 and 2, and merged cells still take up their columns.
                    val column = columnIndex
                    columnIndex += span
                    // Cells merged into a neighbour hold no content of their own.
                    if (tc.attr("hMerge").isXmlTrue() || tc.attr("vMerge").isXmlTrue()) return@mapNotNull null
                    val tcPr = tc.child("tcPr")
                    PptxTableCell(
                        paragraphs = tc.child("txBody")?.let { parseTextBody(it, context) }.orEmpty(),
                        fillColorRgb = OoxmlColorResolver.resolveFill(tcPr, context.scheme, context.colorMap),
                        columnIndex = column,
                        gridSpan = span,
                        rowSpan = (tc.attr("rowSpan")?.toIntOrNull() ?: 1).coerceAtLeast(1),
                        verticalAnchor = verticalAnchorOf(tcPr?.attr("anchor")),
                        horizontalAnchor = if (tcPr?.attr("anchorCtr").isXmlTrue()) PptxHorizontalAnchor.CENTER else PptxHorizontalAnchor.START,
                        textInsets = insetsOf(tcPr, "marL", "marR", "marT", "marB"),
                        borders = PptxTableCellBorders(
                            left = borderOf(tcPr?.child("lnL"), context),
                            right = borderOf(tcPr?.child("lnR"), context),
                            top = borderOf(tcPr?.child("lnT"), context),
                            bottom = borderOf(tcPr?.child("lnB"), context),
                        ),
                    )
                }
                // A row without h has height 0.
                PptxTableRow(tr.attr("h")?.toLongOrNull() ?: 0L, cells)
            }
            // Widths come from tblGrid in order, one per gridCol; a missing w is 0.
            val columnWidths = tbl.child("tblGrid")?.children("gridCol").orEmpty().map { it.attr("w")?.toLongOrNull() ?: 0L }
            return PptxTable(frame, transform, columnWidths, rows)
        }

        private fun borderOf(ln: XmlNode?, context: SlideContext): PptxTableBorder? {
            // A missing side is null, an explicit noFill is None, and a line without a solidFill
            // colour is also null.
            if (ln == null) return null
            if (ln.child("noFill") != null) return PptxTableBorder.None
            val color = OoxmlColorResolver.resolveColorChild(ln.child("solidFill"), context.scheme, context.colorMap) ?: return null
            return PptxTableBorder.Stroke(strokeWithColor(ln, color))
        }

        private fun parseChart(relId: String, frame: PptxFrame, transform: PptxTransform, context: SlideContext): PptxChart? {
            // A missing relationship gives null without a warning.
            val rel = context.part.relationships[relId] ?: return null
            val chartPart = pkg.resolveTarget(context.part.name, rel.target)
            val chart =
                try {
                    // A read failure is treated like a missing part and reported by the warning
                    // below.
                    pkg.readXml(chartPart)?.child("chart")
                } catch (e: OfficeLiteException) {
                    null
                }
            // The first child of plotArea whose element name is a key of ChartTypes decides the
            // chart; the others are ignored.
            val plot = chart?.child("plotArea")?.children?.firstOrNull { it.name in ChartTypes }
            if (plot == null) {
                warnings.add("Chart skipped: $chartPart")
                return null
            }
            // The filter above ensures plot.name is a key, so getValue finds it.
            val type = ChartTypes.getValue(plot.name)
            val series = plot.children("ser").map { ser ->
                val labels = cachedPoints(ser.child("cat")).toMap()
                // xVal points serve as labels and as x values when cat is missing.
                val xValues = cachedPoints(ser.child("xVal")).toMap()
                // Scatter series read their values from yVal; all other types from val.
                val values = cachedPoints(ser.child(if (type == PptxChartType.SCATTER) "yVal" else "val"))
                // The series name comes from the tx cache, or else a literal v; a point with idx 2
                // and no cat or xVal is labelled "3", and non-numeric values are dropped.
                PptxChartSeries(
                    name = ser.child("tx")?.let { tx -> cachedPoints(tx).firstOrNull()?.second ?: tx.child("v")?.text },
                    points = values.mapNotNull { (idx, value) ->
                        PptxChartPoint(
                            label = labels[idx] ?: xValues[idx] ?: (idx + 1).toString(),
                            value = value.toDoubleOrNull() ?: return@mapNotNull null,
                            xValue = xValues[idx]?.toDoubleOrNull(),
                        )
                    },
                )
            }
            // The title joins every t of its rich text with no separator, or else takes the first
            // cached value; seriesName and points repeat the first series.
            return PptxChart(
                frame = frame,
                transform = transform,
                type = type,
                title = chart.child("title")?.let { title ->
                    title.descendant("tx", "rich")?.let { rich -> textOf(rich, "t") }
                        ?: cachedPoints(title.child("tx")).firstOrNull()?.second
                },
                seriesName = series.firstOrNull()?.name,
                points = series.firstOrNull()?.points.orEmpty(),
                series = series,
            )
        }

        /** The (idx, v) points of the first cache or literal under [node], in idx order. */
        private fun cachedPoints(node: XmlNode?): List<Pair<Int, String>> {
            // Tries CacheElements in order anywhere below node, so a strCache is preferred over a
            // numCache.
            val cache = node?.let { n -> CacheElements.firstNotNullOfOrNull { n.firstDescendant(it) } } ?: return emptyList()
            // A pt without a parseable idx is dropped; a missing v gives "".
            return cache.children("pt").mapNotNull { pt ->
                val idx = pt.attr("idx")?.toIntOrNull() ?: return@mapNotNull null
                idx to pt.child("v")?.text.orEmpty()
            }.sortedWith(PptxParseRunChartNumberPointsComparator<Pair<Int, String>>())
        }

        /**
         * Depth-first: appends the text of each element called name and does not descend into it,
         * so rich-text paragraphs run together.
         */
        private fun textOf(node: XmlNode, name: String): String {
            val text = StringBuilder()
            fun visit(current: XmlNode) {
                for (child in current.children) if (child.name == name) text.append(child.text) else visit(child)
            }
            visit(node)
            return text.toString()
        }

        /**
         * Only "1" or "true" in any case are true; null, "0", "false" and anything else are false.
         */
        private fun String?.isXmlTrue(): Boolean = this == "1" || this.equals("true", ignoreCase = true)
    }

    private companion object {
        const val PresentationPart = "ppt/presentation.xml"

        /**
         * Namespace of the r:id and r:embed attributes used to look up relationships.
         */
        const val RelationshipNamespace =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships"

        /** The sldSz default: 10 by 7.5 inches. */
        const val DefaultSlideWidthEmu = 9_144_000L
        /**
         * 6,858,000 EMU is 7.5 inches at 914,400 EMU per inch.
         */
        const val DefaultSlideHeightEmu = 6_858_000L

        /**
         * Presets parsed as PptxLine even when they come from an sp element.
         */
        val LineGeometries = setOf(
            PptxGeometry.LINE,
            PptxGeometry.STRAIGHT_CONNECTOR_1,
            PptxGeometry.BENT_CONNECTOR_2,
            PptxGeometry.BENT_CONNECTOR_3,
            PptxGeometry.CURVED_CONNECTOR_2,
            PptxGeometry.CURVED_CONNECTOR_3,
            PptxGeometry.CURVED_CONNECTOR_4,
            PptxGeometry.CURVED_CONNECTOR_5,
        )

        /**
         * The presence of any of these directly under spPr blocks the p:style fillRef fallback.
         */
        val FillElements = setOf("noFill", "solidFill", "gradFill", "blipFill", "pattFill", "grpFill")

        /** The first plot in plotArea whose element is listed here gives the chart's type. */
        val ChartTypes = mapOf(
            "barChart" to PptxChartType.BAR,
            "bar3DChart" to PptxChartType.BAR,
            "lineChart" to PptxChartType.LINE,
            "pieChart" to PptxChartType.PIE,
            "doughnutChart" to PptxChartType.PIE,
            "areaChart" to PptxChartType.AREA,
            "scatterChart" to PptxChartType.SCATTER,
        )

        /**
         * Order matters: string caches are preferred over numeric ones, and caches over literals.
         */
        val CacheElements = listOf("strCache", "numCache", "strLit", "numLit")

        /**
         * Keys are lower-case file extensions, matched after lower-casing the part name's
         * extension.
         */
        val ImageContentTypes = mapOf(
            "png" to "image/png",
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "gif" to "image/gif",
            "bmp" to "image/bmp",
            "tif" to "image/tiff",
            "tiff" to "image/tiff",
            "svg" to "image/svg+xml",
            "emf" to "image/x-emf",
            "wmf" to "image/x-wmf",
        )

        /**
         * Descending, with the subtractive pairs included, so the greedy loop in roman never needs
         * more than three repeats of one numeral.
         */
        val RomanNumerals = listOf(
            1000 to "M", 900 to "CM", 500 to "D", 400 to "CD", 100 to "C", 90 to "XC",
            50 to "L", 40 to "XL", 10 to "X", 9 to "IX", 5 to "V", 4 to "IV", 1 to "I",
        )
    }
}
