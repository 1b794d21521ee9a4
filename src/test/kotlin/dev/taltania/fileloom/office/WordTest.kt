/*
 * Tests OfficeLite.parseWord against packages built in a temporary directory and against legacy
 * binary files from the test resources. Each package test passes a body string to docx, which
 * wraps it in a document part and merges in extra parts such as styles, numbering, relationships
 * and media. The test then checks the parsed blocks by position and type. The cases cover
 * headings, lists, tables, images, the style chain, text boxes inside alternate content, limits
 * that truncate, missing parts that fail, and legacy files that either parse to the same result or
 * fall back to plain text.
 */
package dev.taltania.fileloom.office

import dev.taltania.fileloom.office.docx.DocxImage
import dev.taltania.fileloom.office.docx.DocxParagraph
import dev.taltania.fileloom.office.docx.DocxTable
import dev.taltania.fileloom.office.docx.DocxTextBox
import dev.taltania.fileloom.office.docx.DocxTextRun
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class WordTest {
    /**
     * JUnit sets a fresh temporary directory before each test, so the fixed file names written
     * below never meet another test's files.
     */
    @TempDir
    lateinit var dir: File

    /**
     * The root element declares the w, r, wp and a prefixes so every body fragment below can use
     * them. Because extraParts is added after the map, an extra entry with the same name as the
     * document part would replace it.
     */
    private fun docx(body: String, extraParts: Map<String, Any> = emptyMap()): File =
        writePackage(
            dir,
            "doc.docx",
            mapOf(
                "word/document.xml" to "<w:document xmlns:w=\"$W\" xmlns:r=\"$RelationshipNamespace\" " +
                    "xmlns:wp=\"$WP\" xmlns:a=\"$A\"><w:body>$body</w:body></w:document>",
            ) + extraParts,
        )

    /**
     * The pPr and rPr elements are always written, even when empty, so the parser also sees
     * paragraphs with empty property elements.
     */
    private fun paragraph(text: String, pPr: String = "", rPr: String = "") =
        "<w:p><w:pPr>$pPr</w:pPr><w:r><w:rPr>$rPr</w:rPr><w:t>$text</w:t></w:r></w:p>"

    private fun cell(text: String, tcPr: String = "") = "<w:tc><w:tcPr>$tcPr</w:tcPr>${paragraph(text)}</w:tc>"

    @Test
    fun `parseWord reads a docx into blocks`() {
        // The parser resolves the blip's r:embed id rId5 through word/_rels/document.xml.rels to
        // media/image1.png, a path relative to the word folder. The wp:extent cx value is what the
        // test later expects as widthEmu.
        val image = "<w:p><w:r><w:drawing><wp:inline><wp:extent cx=\"914400\" cy=\"457200\"/><a:graphic><a:graphicData>" +
            "<a:blip r:embed=\"rId5\"/></a:graphicData></a:graphic></wp:inline></w:drawing></w:r></w:p>"
        val file = docx(
            paragraph("Annual Report", "<w:pStyle w:val=\"Heading1\"/>") +
                paragraph("Bold red", rPr = "<w:b/><w:color w:val=\"ff0000\"/>") +
                paragraph("First", "<w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"1\"/></w:numPr>") +
                paragraph("Second", "<w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"1\"/></w:numPr>") +
                paragraph("Second.A", "<w:numPr><w:ilvl w:val=\"1\"/><w:numId w:val=\"1\"/></w:numPr>") +
                "<w:tbl><w:tblGrid><w:gridCol w:w=\"2000\"/><w:gridCol w:w=\"3000\"/></w:tblGrid>" +
                "<w:tr>${cell("A1")}${cell("B1", "<w:shd w:fill=\"00ff00\"/>")}</w:tr>" +
                "<w:tr>${cell("Merged", "<w:gridSpan w:val=\"2\"/>")}</w:tr></w:tbl>" +
                image,
            mapOf(
                "word/styles.xml" to "<w:styles xmlns:w=\"$W\"><w:style w:type=\"paragraph\" w:styleId=\"Heading1\">" +
                    "<w:name w:val=\"heading 1\"/></w:style></w:styles>",
                "word/numbering.xml" to "<w:numbering xmlns:w=\"$W\"><w:abstractNum w:abstractNumId=\"0\"><w:lvl w:ilvl=\"0\">" +
                    "<w:numFmt w:val=\"decimal\"/><w:lvlText w:val=\"%1.\"/></w:lvl><w:lvl w:ilvl=\"1\"><w:numFmt w:val=\"lowerLetter\"/>" +
                    "<w:lvlText w:val=\"%1.%2\"/></w:lvl></w:abstractNum>" +
                    "<w:num w:numId=\"1\"><w:abstractNumId w:val=\"0\"/></w:num></w:numbering>",
                "word/_rels/document.xml.rels" to relationships(Triple("rId5", "image", "media/image1.png")),
                "word/media/image1.png" to OnePixelPng,
            ),
        )

        val document = OfficeLite.parseWord(file)

        val heading = document.blocks[0] as DocxParagraph
        // The Heading1 style carries the name "heading 1", and the parser turns that into heading
        // level 1.
        assertEquals("Annual Report" to 1, heading.text to heading.format.headingLevel)
        val run = (document.blocks[1] as DocxParagraph).inlines.single() as DocxTextRun
        // The colour is written in lower case as "ff0000" but comes back in upper case, and the
        // cell fill below does the same ("00ff00" becomes "00FF00").
        assertEquals(true to "FF0000", run.style.bold to run.style.colorRgb)
        // numId 1 points to abstractNum 0. Level 0 uses the decimal "%1." pattern, so the first
        // two items get "1." and "2.". Level 1 uses "%1.%2" with lowerLetter, so the nested item
        // combines its parent's counter 2 with its own first letter, which gives "2.a".
        assertEquals(listOf("1.", "2.", "2.a"), document.blocks.subList(2, 5).map { (it as DocxParagraph).format.listMarker })
        val table = document.blocks[5] as DocxTable
        // The gridSpan cell makes the second row hold a single cell. columnWidthsTwips comes from
        // the tblGrid gridCol values, not from the cells.
        assertEquals(listOf(listOf("A1", "B1"), listOf("Merged")), table.rows.map { row -> row.cells.map { it.paragraphs.single().text } })
        assertEquals("00FF00", table.rows[0].cells[1].fillRgb)
        assertEquals(2, table.rows[1].cells[0].gridSpan)
        assertEquals(listOf(2000, 3000), table.columnWidthsTwips)
        val picture = (document.blocks[6] as DocxParagraph).inlines.single() as DocxImage
        assertContentEquals(OnePixelPng, picture.bytes)
        assertEquals("image/png" to 914400L, picture.contentType to picture.widthEmu)
        assertEquals(false, document.truncated)
    }

    @Test
    fun `parseWord reads a doc's paragraphs and table in order`() {
        val document = OfficeLite.parseWord(legacyResource("report.doc"))

        val paragraphs = document.blocks.filterIsInstance<DocxParagraph>().map { it.text }
        assertEquals(
            listOf(
                "Quarterly Report",
                "The first paragraph has bold words and plain text.",
                "The second paragraph follows it.",
                "The closing paragraph ends the document.",
            ),
            paragraphs,
        )
        val table = document.blocks.filterIsInstance<DocxTable>().single()
        assertEquals(listOf(listOf("Region", "Sales"), listOf("North", "120")), table.rows.map { row -> row.cells.map { it.paragraphs.single().text } })
        // Blocks hold paragraphs and tables in one list, so index 3 counts the three paragraphs
        // before the table.
        assertTrue(document.blocks.indexOf(table) == 3, "the table stands between the second and the closing paragraph")

        // The same document reads the same from a version 4 compound file (4096-byte sectors),
        // and with the upper size words that older version 3 writers left unset in each
        // directory entry (the directory starts at sector 17).
        val stale = legacyResource("report.doc").readBytes()
        // The header takes the first 512 bytes, so sector n starts at (n + 1) * 512, and each
        // directory entry is 128 bytes long with its upper size word at offset 124. Entry 0 is
        // therefore byte 18 * 512 + 124 = 9340, and entry 7 is byte 9216 + 896 + 124 = 10236.
        for (entry in 0 until 8) stale[(17 + 1) * 512 + entry * 128 + 124] = 1
        for (file in listOf(legacyResource("report-v4.doc"), File(dir, "stale.doc").apply { writeBytes(stale) })) {
            // Both variants must produce a document equal to the one read from report.doc. The
            // file name serves as the failure message so a mismatch shows which variant failed.
            assertEquals(document, OfficeLite.parseWord(file), file.name)
        }
    }

    @Test
    fun `a docx without document xml or body fails`() {
        // The first package has no word/document.xml at all. The second has the part but no w:body
        // element. Both must throw OfficeLiteException rather than return an empty document.
        val noDocument = writePackage(dir, "empty.docx", mapOf("word/styles.xml" to "<styles/>"))
        assertFailsWith<OfficeLiteException> { OfficeLite.parseWord(noDocument) }
        val noBody = writePackage(dir, "nobody.docx", mapOf("word/document.xml" to "<w:document xmlns:w=\"$W\"/>"))
        assertFailsWith<OfficeLiteException> { OfficeLite.parseWord(noBody) }
    }

    @Test
    fun `maxWordBlocks and maxTextChars truncate`() {
        val file = docx(paragraph("one") + paragraph("two") + paragraph("three"))

        // With a limit of two blocks, the third paragraph is dropped and the result is flagged as
        // truncated.
        val byBlocks = OfficeLite.parseWord(file, OfficeLiteLimits(maxWordBlocks = 2))
        assertEquals(listOf("one", "two"), byBlocks.blocks.map { (it as DocxParagraph).text })
        assertTrue(byBlocks.truncated)

        // The character budget is spent in document order: "one" uses 3 of the 5 characters, "two"
        // is cut to its first 2, and "three" gets nothing, so only two blocks remain.
        val byChars = OfficeLite.parseWord(file, OfficeLiteLimits(maxTextChars = 5))
        assertEquals(listOf("one", "tw"), byChars.blocks.map { (it as DocxParagraph).text })
        assertTrue(byChars.truncated)
    }

    @Test
    fun `headings and run formatting come through the style chain`() {
        // Custom is based on Base and adds outline level 1, bold and red. The document defaults
        // give size 22 and colour 111111. Strong is a character style that adds underline.
        val file = docx(
            paragraph("Styled", "<w:pStyle w:val=\"Custom\"/>") + paragraph("Plain", rPr = "<w:b w:val=\"0\"/>") +
                paragraph("Linked", "<w:pStyle w:val=\"Custom\"/>", rPr = "<w:rStyle w:val=\"Strong\"/>"),
            mapOf(
                "word/styles.xml" to "<w:styles xmlns:w=\"$W\">" +
                    "<w:docDefaults><w:rPrDefault><w:rPr><w:sz w:val=\"22\"/><w:color w:val=\"111111\"/></w:rPr></w:rPrDefault></w:docDefaults>" +
                    "<w:style w:type=\"paragraph\" w:styleId=\"Base\"><w:name w:val=\"Base\"/><w:rPr><w:i/></w:rPr></w:style>" +
                    "<w:style w:type=\"paragraph\" w:styleId=\"Custom\"><w:name w:val=\"Custom\"/><w:basedOn w:val=\"Base\"/>" +
                    "<w:pPr><w:outlineLvl w:val=\"1\"/></w:pPr><w:rPr><w:b/><w:color w:val=\"FF0000\"/></w:rPr></w:style>" +
                    "<w:style w:type=\"character\" w:styleId=\"Strong\"><w:rPr><w:u/></w:rPr></w:style></w:styles>",
            ),
        )

        val (styled, plain, linked) = OfficeLite.parseWord(file).blocks.map { it as DocxParagraph }

        val style = (styled.inlines.single() as DocxTextRun).style
        // The outline level counts from zero, so outlineLvl 1 gives heading level 2.
        assertEquals(2, styled.format.headingLevel)
        // Bold comes from Custom, italic from Base through basedOn, and size 22 from the document
        // defaults, so all three layers of the chain are merged.
        assertEquals(Triple(true, true, 22), Triple(style.bold, style.italic, style.fontSizeHalfPoints))
        // An explicit w:val of "0" turns bold off, which gives false rather than null. With no
        // pStyle the paragraph has no heading level.
        assertEquals(false, (plain.inlines.single() as DocxTextRun).style.bold)
        assertEquals(null, plain.format.headingLevel)
        // The character style adds underline; the paragraph style's colour still wins over the defaults'.
        val linkedStyle = (linked.inlines.single() as DocxTextRun).style
        assertEquals(true to "FF0000", linkedStyle.underline to linkedStyle.colorRgb)
    }

    @Test
    fun `a text box in mc AlternateContent is read once`() {
        // The same box markup goes into both the Choice and the Fallback branch. A parser that
        // read both branches would produce two text boxes.
        val box = "<w:txbxContent>${paragraph("Boxed text")}</w:txbxContent>"
        val file = docx(
            "<w:p><w:r><w:t>After the box</w:t></w:r><w:r><mc:AlternateContent xmlns:mc=\"$MC\" xmlns:wps=\"$WPS\" xmlns:v=\"$V\">" +
                "<mc:Choice Requires=\"wps\"><w:drawing><wp:anchor><a:graphic><a:graphicData><wps:wsp><wps:txbx>$box</wps:txbx>" +
                "</wps:wsp></a:graphicData></a:graphic></wp:anchor></w:drawing></mc:Choice>" +
                "<mc:Fallback><w:pict><v:rect><v:textbox>$box</v:textbox></v:rect></w:pict></mc:Fallback></mc:AlternateContent></w:r></w:p>",
        )

        val paragraph = OfficeLite.parseWord(file).blocks.single() as DocxParagraph

        // The box's text is not part of the paragraph's text. It stays inside the DocxTextBox
        // inline.
        assertEquals("After the box", paragraph.text)
        assertEquals("Boxed text", paragraph.inlines.filterIsInstance<DocxTextBox>().single().paragraphs.single().text)
    }

    @Test
    fun `a doc that is no compound file falls back to its text`() {
        // A file that is not a compound file still parses. Its text line comes back without the
        // trailing newline, and a warning records the fallback.
        val file = File(dir, "notes.doc").apply { writeText("Plain words in a renamed text file\n") }

        val document = OfficeLite.parseWord(file)

        assertTrue(document.blocks.any { (it as DocxParagraph).text == "Plain words in a renamed text file" })
        assertTrue(document.warnings.isNotEmpty())
    }

    /**
     * These are namespace URIs for the prefixes declared in docx and in the alternate-content
     * fragment.
     */
    private companion object {
        const val W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
        const val WP = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing"
        const val A = "http://schemas.openxmlformats.org/drawingml/2006/main"
        const val MC = "http://schemas.openxmlformats.org/markup-compatibility/2006"
        const val WPS = "http://schemas.microsoft.com/office/word/2010/wordprocessingShape"
        const val V = "urn:schemas-microsoft-com:vml"
    }
}
