/*
 * Builds small .pptx packages from XML fragments in a temp folder and checks what
 * OfficeLite.parseSlides makes of them. The tests cover shape kinds and order, frames taken from
 * layout or master placeholders, runs and bullets, gradients, and scheme colours through the
 * master's clrMap and a slide's override. They also cover group transforms, tables, charts and the
 * slide and text limits. The helpers nest run inside textBody inside shape inside tree inside
 * slide, and pptx wraps the slides in one presentation, master, theme and layout. Every slide's
 * relationships name the same layout, image and chart parts, so a test that needs the image or
 * chart adds those parts through extraParts.
 */
package dev.taltania.fileloom.office

import dev.taltania.fileloom.office.pptx.PptxAlignment
import dev.taltania.fileloom.office.pptx.PptxChart
import dev.taltania.fileloom.office.pptx.PptxChartType
import dev.taltania.fileloom.office.pptx.PptxFillShape
import dev.taltania.fileloom.office.pptx.PptxFrame
import dev.taltania.fileloom.office.pptx.PptxGeometry
import dev.taltania.fileloom.office.pptx.PptxGradientKind
import dev.taltania.fileloom.office.pptx.PptxGradientStop
import dev.taltania.fileloom.office.pptx.PptxLine
import dev.taltania.fileloom.office.pptx.PptxLineArrow
import dev.taltania.fileloom.office.pptx.PptxLineArrowShape
import dev.taltania.fileloom.office.pptx.PptxLineArrowSize
import dev.taltania.fileloom.office.pptx.PptxPicture
import dev.taltania.fileloom.office.pptx.PptxPresentation
import dev.taltania.fileloom.office.pptx.PptxRun
import dev.taltania.fileloom.office.pptx.PptxTable
import dev.taltania.fileloom.office.pptx.PptxTableBorder
import dev.taltania.fileloom.office.pptx.PptxTextShape
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class SlidesTest {
    @TempDir
    lateinit var dir: File

    /**
     * Offset and extent are written as given, in EMU; a plain shape outside any group or
     * placeholder reports a PptxFrame of these same four numbers.
     */
    private fun xfrm(x: Int, y: Int, w: Int, h: Int) = "<a:xfrm><a:off x=\"$x\" y=\"$y\"/><a:ext cx=\"$w\" cy=\"$h\"/></a:xfrm>"

    /**
     * bodyPr and lstStyle come before the paragraphs, which are joined without separators.
     */
    private fun textBody(vararg paragraphs: String) = "<p:txBody><a:bodyPr/><a:lstStyle/>${paragraphs.joinToString("")}</p:txBody>"

    /**
     * The default empty rPr gives a run with no formatting set.
     */
    private fun run(text: String, rPr: String = "<a:rPr/>") = "<a:r>$rPr<a:t>$text</a:t></a:r>"

    /**
     * Every shape gets id 9 and name "s". nvPr carries placeholder markup, spPr carries transform,
     * geometry and fill, and the text body follows spPr. An empty spPr yields "<p:spPr></p:spPr>",
     * which the master-placeholder test replaces.
     */
    private fun shape(nvPr: String, spPr: String, body: String = "") =
        "<p:sp><p:nvSpPr><p:cNvPr id=\"9\" name=\"s\"/><p:cNvSpPr/><p:nvPr>$nvPr</p:nvPr></p:nvSpPr><p:spPr>$spPr</p:spPr>$body</p:sp>"

    /**
     * The group header that every spTree opens with comes before the shapes.
     */
    private fun tree(shapes: String) = "<p:spTree><p:nvGrpSpPr><p:cNvPr id=\"1\" name=\"\"/><p:cNvGrpSpPr/><p:nvPr/></p:nvGrpSpPr><p:grpSpPr/>$shapes</p:spTree>"

    /**
     * The extra markup is placed inside cSld, ahead of the shape tree.
     */
    private fun slide(shapes: String, extra: String = "") = "<p:sld $DrawingNamespaces><p:cSld>$extra${tree(shapes)}</p:cSld></p:sld>"

    /** A package with one master (theme, [clrMap], [masterShapes]) and one layout ([layoutShapes]) under every slide. */
    private fun pptx(
        slides: List<String>,
        extraParts: Map<String, Any> = emptyMap(),
        layoutShapes: String = "",
        masterShapes: String = "",
        clrMap: String = DefaultClrMap,
    ): File {
        // Slide ids start at 256 and their r:ids at rId2, because rId1 is the master; the slide
        // size is 12,192,000 by 6,858,000 EMU. The master's background is scheme bg1, which
        // DefaultClrMap sends to lt1, white in Theme.
        val parts = mutableMapOf<String, Any>(
            "ppt/presentation.xml" to "<p:presentation $DrawingNamespaces><p:sldIdLst>" +
                slides.indices.joinToString("") { "<p:sldId id=\"${256 + it}\" r:id=\"rId${it + 2}\"/>" } +
                "</p:sldIdLst><p:sldSz cx=\"12192000\" cy=\"6858000\"/></p:presentation>",
            "ppt/_rels/presentation.xml.rels" to relationships(
                Triple("rId1", "slideMaster", "slideMasters/slideMaster1.xml"),
                *slides.indices.map { Triple("rId${it + 2}", "slide", "slides/slide${it + 1}.xml") }.toTypedArray(),
            ),
            "ppt/slideMasters/slideMaster1.xml" to "<p:sldMaster $DrawingNamespaces><p:cSld><p:bg><p:bgPr><a:solidFill><a:schemeClr val=\"bg1\"/>" +
                "</a:solidFill></p:bgPr></p:bg>${tree(masterShapes)}</p:cSld><p:clrMap $clrMap/></p:sldMaster>",
            "ppt/slideMasters/_rels/slideMaster1.xml.rels" to relationships(Triple("rId1", "theme", "../theme/theme1.xml")),
            "ppt/theme/theme1.xml" to Theme,
            "ppt/slideLayouts/slideLayout1.xml" to "<p:sldLayout $DrawingNamespaces><p:cSld>${tree(layoutShapes)}</p:cSld></p:sldLayout>",
            "ppt/slideLayouts/_rels/slideLayout1.xml.rels" to relationships(Triple("rId1", "slideMaster", "../slideMasters/slideMaster1.xml")),
        )
        slides.forEachIndexed { i, xml ->
            parts["ppt/slides/slide${i + 1}.xml"] = xml
            // In each slide, rId1 is the layout, rId2 the image and rId3 the chart; the image and
            // chart parts exist only when extraParts supplies them.
            parts["ppt/slides/_rels/slide${i + 1}.xml.rels"] = relationships(
                Triple("rId1", "slideLayout", "../slideLayouts/slideLayout1.xml"),
                Triple("rId2", "image", "../media/image1.png"),
                Triple("rId3", "chart", "../charts/chart1.xml"),
            )
        }
        // Map plus lets extraParts win on any clashing part name.
        return writePackage(dir, "deck.pptx", parts + extraParts)
    }

    /**
     * Categories are written with idx 1 before idx 0 and values in reverse, so the expected point
     * order can only come from the idx attributes: values [5, 15] read back as Q1=5 and Q2=15.
     */
    private fun series(name: String, values: List<Int>) =
        "<c:ser><c:tx><c:strRef><c:strCache><c:pt idx=\"0\"><c:v>$name</c:v></c:pt></c:strCache></c:strRef></c:tx>" +
            "<c:cat><c:strRef><c:strCache><c:pt idx=\"1\"><c:v>Q2</c:v></c:pt><c:pt idx=\"0\"><c:v>Q1</c:v></c:pt></c:strCache></c:strRef></c:cat>" +
            "<c:val><c:numRef><c:numCache>" + values.mapIndexed { i, v -> "<c:pt idx=\"$i\"><c:v>$v</c:v></c:pt>" }.reversed().joinToString("") +
            "</c:numCache></c:numRef></c:val></c:ser>"

    @Test
    fun `parseSlides reads a pptx`() {
        // The title placeholder has an empty spPr, so its frame must come from the layout's title
        // placeholder, xfrm(11, 22, 33, 44).
        val title = shape("<p:ph type=\"title\"/>", "", textBody("<a:p>${run("Agenda")}</a:p>"))
        // Two arabicPeriod paragraphs are numbered "1." and "2.". The first run uses scheme
        // accent1, which Theme sets to 4F81BD, and the second run's positive baseline of 30000 is
        // expected as superscript.
        val bullets = shape(
            "",
            xfrm(100, 200, 3000, 4000),
            textBody(
                "<a:p><a:pPr algn=\"ctr\"><a:buAutoNum type=\"arabicPeriod\"/></a:pPr>" +
                    run("Bold", "<a:rPr b=\"1\" i=\"1\" sz=\"2400\"><a:solidFill><a:schemeClr val=\"accent1\"/></a:solidFill><a:latin typeface=\"Arial\"/></a:rPr>") +
                    run("up", "<a:rPr u=\"sng\" strike=\"sngStrike\" baseline=\"30000\"/>") + "</a:p>",
                "<a:p><a:pPr><a:buAutoNum type=\"arabicPeriod\"/></a:pPr>${run("Next")}</a:p>",
            ),
        )
        // Stop positions 0 and 100000 come back as 0 and 1, and ang 5400000 as 90 degrees, since
        // the unit is 60000ths of a degree.
        val ellipse = shape(
            "",
            xfrm(0, 0, 500, 500) + "<a:prstGeom prst=\"ellipse\"><a:avLst/></a:prstGeom><a:gradFill><a:gsLst>" +
                "<a:gs pos=\"0\"><a:srgbClr val=\"FF0000\"/></a:gs><a:gs pos=\"100000\"><a:srgbClr val=\"0000FF\"/></a:gs></a:gsLst>" +
                "<a:lin ang=\"5400000\"/></a:gradFill>",
        )
        // A connector becomes a PptxLine. Its w of 25400 is the stroke width, its tailEnd with w
        // lg and len sm is the end arrow, and with no headEnd the start arrow is null.
        val connector = "<p:cxnSp><p:nvCxnSpPr><p:cNvPr id=\"5\" name=\"c\"/><p:cNvCxnSpPr/><p:nvPr/></p:nvCxnSpPr><p:spPr>" +
            xfrm(10, 20, 300, 0) + "<a:prstGeom prst=\"straightConnector1\"><a:avLst/></a:prstGeom><a:ln w=\"25400\">" +
            "<a:solidFill><a:srgbClr val=\"00FF00\"/></a:solidFill><a:tailEnd type=\"triangle\" w=\"lg\" len=\"sm\"/></a:ln></p:spPr></p:cxnSp>"
        // rId2 resolves from ppt/slides to ppt/media/image1.png, and srcRect l 10000 is kept as
        // crop.left 10000.
        val picture = "<p:pic><p:nvPicPr><p:cNvPr id=\"6\" name=\"p\"/><p:cNvPicPr/><p:nvPr/></p:nvPicPr><p:blipFill><a:blip r:embed=\"rId2\"/>" +
            "<a:srcRect l=\"10000\"/><a:stretch><a:fillRect/></a:stretch></p:blipFill><p:spPr>${xfrm(1, 2, 3, 4)}</p:spPr></p:pic>"
        // Reuses textBody and renames p:txBody to a:txBody, the element that table cells use.
        val cell = { text: String, attrs: String -> "<a:tc$attrs>${textBody("<a:p>${run(text)}</a:p>").replace("p:txBody", "a:txBody")}<a:tcPr/></a:tc>" }
        // The second row's first cell spans both grid columns and its second cell is an hMerge
        // continuation. The parser leaves that continuation out, so the row reads back as the
        // single cell "Wide".
        val table = "<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id=\"7\" name=\"t\"/><p:cNvGraphicFramePr/><p:nvPr/></p:nvGraphicFramePr>" +
            "<p:xfrm><a:off x=\"5\" y=\"6\"/><a:ext cx=\"7\" cy=\"8\"/></p:xfrm><a:graphic><a:graphicData><a:tbl><a:tblGrid><a:gridCol w=\"100\"/>" +
            "<a:gridCol w=\"200\"/></a:tblGrid><a:tr h=\"50\">${cell("A", "")}${cell("B", "")}</a:tr>" +
            "<a:tr h=\"60\">${cell("Wide", " gridSpan=\"2\"")}${cell("", " hMerge=\"1\"")}</a:tr></a:tbl></a:graphicData></a:graphic></p:graphicFrame>"
        // The chart's r:id rId3 leads to ppt/charts/chart1.xml, which is supplied below with a
        // title and two bar series.
        val chart = "<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id=\"8\" name=\"ch\"/><p:cNvGraphicFramePr/><p:nvPr/></p:nvGraphicFramePr>" +
            "<p:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"9\" cy=\"9\"/></p:xfrm><a:graphic><a:graphicData>" +
            "<c:chart xmlns:c=\"$C\" r:id=\"rId3\"/></a:graphicData></a:graphic></p:graphicFrame>"
        val file = pptx(
            listOf(slide(title + bullets + ellipse + connector), slide(picture + table + chart)),
            mapOf(
                "ppt/media/image1.png" to OnePixelPng,
                "ppt/charts/chart1.xml" to "<c:chartSpace xmlns:c=\"$C\" $DrawingNamespaces><c:chart><c:title><c:tx><c:rich><a:p><a:r><a:t>Sales</a:t>" +
                    "</a:r></a:p></c:rich></c:tx></c:title><c:plotArea><c:barChart>${series("North", listOf(10, 20))}${series("South", listOf(5, 15))}" +
                    "</c:barChart></c:plotArea></c:chart></c:chartSpace>",
            ),
            layoutShapes = shape("<p:ph type=\"title\"/>", xfrm(11, 22, 33, 44)),
        )

        val presentation = OfficeLite.parseSlides(file)

        assertEquals(12192000L to 6858000L, presentation.slideWidthEmu to presentation.slideHeightEmu)
        // Destructuring needs at least two slides; the first slide's background is white, taken
        // from the master's bg1.
        val (first, second) = presentation.slides
        assertEquals("FFFFFF", first.backgroundColorRgb)
        // The four shapes come back in document order: title, bullets, ellipse, connector.
        val (titleShape, bulletShape, ellipseShape, line) = first.shapes
        assertEquals(PptxFrame(11, 22, 33, 44), titleShape.frame)
        assertEquals("Agenda", (titleShape as PptxTextShape).paragraphs.single().text)
        val paragraphs = (bulletShape as PptxTextShape).paragraphs
        assertEquals(listOf("1.", "2."), paragraphs.map { it.bullet })
        assertEquals(PptxAlignment.CENTER, paragraphs[0].alignment)
        assertEquals(
            listOf(
                PptxRun("Bold", bold = true, italic = true, fontSizeHundredths = 2400, colorRgb = "4F81BD", fontFamily = "Arial"),
                PptxRun("up", underline = true, strikethrough = true, superscript = true),
            ),
            paragraphs[0].runs,
        )
        ellipseShape as PptxFillShape
        assertEquals(PptxGeometry.ELLIPSE, ellipseShape.geometry)
        assertEquals(listOf(PptxGradientStop(0f, "FF0000"), PptxGradientStop(1f, "0000FF")), ellipseShape.fillGradient?.stops)
        assertEquals(90f, ellipseShape.fillGradient?.angleDegrees)
        line as PptxLine
        assertEquals("00FF00" to 25400L, line.stroke.colorRgb to line.stroke.widthEmu)
        assertEquals(PptxLineArrow(PptxLineArrowShape.TRIANGLE, PptxLineArrowSize.LARGE, PptxLineArrowSize.SMALL), line.endArrow)
        assertEquals(null, line.startArrow)

        val (pictureShape, tableShape, chartShape) = second.shapes
        pictureShape as PptxPicture
        assertContentEquals(OnePixelPng, pictureShape.bytes)
        assertEquals("image/png" to 10000, pictureShape.contentType to pictureShape.crop?.left)
        tableShape as PptxTable
        assertEquals(listOf(100L, 200L), tableShape.columnWidthsEmu)
        assertEquals(listOf(listOf("A", "B"), listOf("Wide")), tableShape.rows.map { row -> row.cells.map { it.paragraphs.single().text } })
        // The first row's cells sit at grid columns 0 and 1, and the merged row's cell carries
        // gridSpan 2.
        assertEquals(listOf(0, 1) to 2, tableShape.rows[0].cells.map { it.columnIndex } to tableShape.rows[1].cells[0].gridSpan)
        chartShape as PptxChart
        assertEquals(PptxChartType.BAR to "Sales", chartShape.type to chartShape.title)
        assertEquals(listOf("North", "South"), chartShape.series.map { it.name })
        assertEquals(listOf("Q1" to 5.0, "Q2" to 15.0), chartShape.series[1].points.map { it.label to it.value })
        // seriesName and points mirror the first series.
        assertEquals("North" to chartShape.series[0].points, chartShape.seriesName to chartShape.points)
        assertEquals(false, presentation.truncated)
    }

    @Test
    fun `a placeholder without a layout match takes the master's frame by idx`() {
        // The master's body placeholder with idx 1 gets xfrm(5, 6, 7, 8) by replacing its empty
        // spPr. The slide's placeholder names only idx 1 and the layout holds only a title
        // placeholder, so the frame can only come from the master by idx.
        val body = shape("<p:ph type=\"body\" idx=\"1\"/>", "", textBody("<a:p>${run("Point")}</a:p>"))
        val file = pptx(
            listOf(slide(shape("<p:ph idx=\"1\"/>", "", textBody("<a:p>${run("Point")}</a:p>")))),
            layoutShapes = shape("<p:ph type=\"title\"/>", xfrm(1, 1, 1, 1)),
            masterShapes = body.replace("<p:spPr></p:spPr>", "<p:spPr>${xfrm(5, 6, 7, 8)}</p:spPr>"),
        )

        assertEquals(PptxFrame(5, 6, 7, 8), OfficeLite.parseSlides(file).slides.single().shapes.single().frame)
    }

    @Test
    fun `maxSlides and maxTextChars leave the rest out`() {
        val text = { t: String -> slide(shape("", xfrm(0, 0, 1, 1), textBody("<a:p>${run(t)}</a:p>"))) }
        val file = pptx(listOf(text("one"), text("two"), text("three")))

        // maxSlides 2 keeps the first two slides and marks the result truncated with at least one
        // warning.
        val bySlides = OfficeLite.parseSlides(file, OfficeLiteLimits(maxSlides = 2))
        assertEquals(2, bySlides.slides.size)
        assertTrue(bySlides.truncated && bySlides.warnings.isNotEmpty())

        // With maxTextChars 5, "one" uses 3, "two" is cut to the remaining 2, and the third slide
        // is not in the result at all.
        val byText = OfficeLite.parseSlides(file, OfficeLiteLimits(maxTextChars = 5))
        assertEquals(listOf("one", "tw"), byText.slides.map { (it.shapes.single() as PptxTextShape).paragraphs.single().text })
        assertTrue(byText.truncated)
    }

    @Test
    fun `a package without presentation xml fails`() {
        // A package with a slide part but no presentation.xml fails, and so does a file that is
        // not a zip.
        val file = writePackage(dir, "empty.pptx", mapOf("ppt/slides/slide1.xml" to slide("")))
        assertFailsWith<OfficeLiteException> { OfficeLite.parseSlides(file) }
        val notZip = File(dir, "text.pptx").apply { writeText("not a zip") }
        assertFailsWith<OfficeLiteException> { OfficeLite.parseSlides(notZip) }
    }

    @Test
    fun `scheme colours resolve through the master's clrMap and a slide's override`() {
        // The fill names scheme tx1, so its colour depends on the clrMap in force for each slide.
        val red = "<a:solidFill><a:schemeClr val=\"tx1\"/></a:solidFill>"
        // Here the master maps tx1 to dk2, and slide two overrides bg1 to dk1 and tx1 to lt1 just
        // after its cSld.
        val file = pptx(
            listOf(
                slide(shape("", xfrm(0, 0, 1, 1) + red)),
                slide(shape("", xfrm(0, 0, 1, 1) + red)).replace(
                    "</p:cSld>",
                    "</p:cSld><p:clrMapOvr><a:overrideClrMapping bg1=\"dk1\" tx1=\"lt1\"/></p:clrMapOvr>",
                ),
            ),
            clrMap = DefaultClrMap.replace("tx1=\"dk1\"", "tx1=\"dk2\""),
        )

        val presentation = OfficeLite.parseSlides(file)

        // On slide one, tx1 through the master gives dk2, which is 1F497D, and bg1 gives lt1,
        // white.
        assertEquals("1F497D" to "FFFFFF", presentation.fillAndBackground(0))
        // On slide two, the override gives tx1 as lt1, white, and bg1 as dk1, black.
        assertEquals("FFFFFF" to "000000", presentation.fillAndBackground(1))
    }

    private fun PptxPresentation.fillAndBackground(index: Int) =
        (slides[index].shapes.single() as PptxFillShape).fillColorRgb to slides[index].backgroundColorRgb

    @Test
    fun `gradient stops are sorted and a path gradient is radial`() {
        // Stops are written at positions 100000, 0 and 50000 and must come back sorted by
        // position.
        val stops = "<a:gsLst><a:gs pos=\"100000\"><a:srgbClr val=\"0000FF\"/></a:gs><a:gs pos=\"0\"><a:srgbClr val=\"FF0000\"/></a:gs>" +
            "<a:gs pos=\"50000\"><a:srgbClr val=\"00FF00\"/></a:gs></a:gsLst>"
        // The first shape has a linear gradient at angle 0. The second has a circle path with
        // fillToRect 50000 on every side, which should read as a radial gradient centred in the
        // shape.
        val file = pptx(
            listOf(
                slide(
                    shape("", xfrm(0, 0, 1, 1) + "<a:gradFill>$stops<a:lin ang=\"0\"/></a:gradFill>") +
                        shape("", xfrm(0, 0, 1, 1) + "<a:gradFill>$stops<a:path path=\"circle\"><a:fillToRect l=\"50000\" t=\"50000\" r=\"50000\" b=\"50000\"/></a:path></a:gradFill>"),
                ),
            ),
        )

        val (linear, radial) = OfficeLite.parseSlides(file).slides.single().shapes.map { (it as PptxFillShape).fillGradient!! }

        assertEquals(listOf(0f, 0.5f, 1f), linear.stops.map { it.position })
        assertEquals(listOf("FF0000", "00FF00", "0000FF"), linear.stops.map { it.colorRgb })
        assertEquals(PptxGradientKind.LINEAR to 0f, linear.kind to linear.angleDegrees)
        assertEquals(PptxGradientKind.RADIAL, radial.kind)
        assertEquals(dev.taltania.fileloom.office.pptx.PptxRadialGradientCenter.CENTER, radial.radialCenter)
    }

    @Test
    fun `a group's children are mapped from its child space`() {
        // The group has off 1000,2000 and ext 400x200 over chOff 100,100 and chExt 200x100, which
        // scales by 2 on both axes. The child at 200,150 with size 50x20 maps to x = 1000 + (200 −
        // 100) × 2 = 1200, y = 2000 + (150 − 100) × 2 = 2100, and size 100x40.
        val group = "<p:grpSp><p:nvGrpSpPr><p:cNvPr id=\"2\" name=\"g\"/><p:cNvGrpSpPr/><p:nvPr/></p:nvGrpSpPr><p:grpSpPr><a:xfrm>" +
            "<a:off x=\"1000\" y=\"2000\"/><a:ext cx=\"400\" cy=\"200\"/><a:chOff x=\"100\" y=\"100\"/><a:chExt cx=\"200\" cy=\"100\"/></a:xfrm></p:grpSpPr>" +
            shape("", xfrm(200, 150, 50, 20)) + "</p:grpSp>"
        val file = pptx(listOf(slide(group + shape("", xfrm(7, 7, 7, 7) + "<a:prstGeom prst=\"rtTriangle\"/>"))))

        val shapes = OfficeLite.parseSlides(file).slides.single().shapes

        // The group itself yields no shape; only its child and the triangle come back.
        assertEquals(listOf(PptxFrame(1200, 2100, 100, 40), PptxFrame(7, 7, 7, 7)), shapes.map { it.frame })
        assertEquals(PptxGeometry.RIGHT_TRIANGLE, (shapes[1] as PptxFillShape).geometry)
    }

    @Test
    fun `table borders map lines and noFill`() {
        // An lnL with a width and a solid colour becomes a Stroke, an lnR with noFill becomes
        // None, and the absent top border stays null.
        val border = "<a:tcPr><a:lnL w=\"12700\"><a:solidFill><a:srgbClr val=\"123456\"/></a:solidFill></a:lnL><a:lnR><a:noFill/></a:lnR></a:tcPr>"
        val table = "<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id=\"7\" name=\"t\"/><p:cNvGraphicFramePr/><p:nvPr/></p:nvGraphicFramePr>" +
            "<p:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"1\" cy=\"1\"/></p:xfrm><a:graphic><a:graphicData><a:tbl><a:tblGrid><a:gridCol w=\"1\"/></a:tblGrid>" +
            "<a:tr h=\"1\"><a:tc><a:txBody><a:bodyPr/><a:p/></a:txBody>$border</a:tc></a:tr></a:tbl></a:graphicData></a:graphic></p:graphicFrame>"

        val borders = (OfficeLite.parseSlides(pptx(listOf(slide(table)))).slides.single().shapes.single() as PptxTable).rows[0].cells[0].borders

        assertEquals("123456", (borders.left as PptxTableBorder.Stroke).stroke.colorRgb)
        assertEquals(PptxTableBorder.None to null, borders.right to borders.top)
    }

    private companion object {
        /**
         * The chart namespace for the c: elements in the chart frame and the chart part.
         */
        const val C = "http://schemas.openxmlformats.org/drawingml/2006/chart"
        /**
         * Maps only these five names; pptx writes it as the master's clrMap attributes unless a
         * test passes another.
         */
        const val DefaultClrMap = "bg1=\"lt1\" tx1=\"dk1\" bg2=\"lt2\" tx2=\"dk2\" accent1=\"accent1\""
        /**
         * A five-colour scheme whose dk2 1F497D, lt1 FFFFFF and accent1 4F81BD are the values the
         * colour tests expect.
         */
        const val Theme = "<a:theme xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><a:themeElements><a:clrScheme name=\"C\">" +
            "<a:dk1><a:srgbClr val=\"000000\"/></a:dk1><a:lt1><a:srgbClr val=\"FFFFFF\"/></a:lt1><a:dk2><a:srgbClr val=\"1F497D\"/></a:dk2>" +
            "<a:lt2><a:srgbClr val=\"EEECE1\"/></a:lt2><a:accent1><a:srgbClr val=\"4F81BD\"/></a:accent1></a:clrScheme></a:themeElements></a:theme>"
    }
}
