/*
 * Tests OfficeLite.parseWorkbook on spreadsheet packages built in a temporary directory and on
 * legacy binary workbooks from the test resources. The xlsx helper writes the workbook part, its
 * relationships, one worksheet part per sheet and any extra parts; sheetXml and rows build the
 * sheet XML. texts reduces a parsed sheet to row numbers and cell strings for comparison. The
 * cases cover shared and inline strings, styles and theme colours, merged ranges, column widths,
 * hidden sheets, pictures and shapes, row and cell limits, broken parts, custom number formats,
 * and the fallback preview sheet.
 */
package dev.taltania.fileloom.office

import dev.taltania.fileloom.office.xlsx.XlsxRange
import dev.taltania.fileloom.office.xlsx.XlsxSheet
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class WorkbookTest {
    @TempDir
    lateinit var dir: File

    private fun sheetXml(content: String) = "<worksheet xmlns=\"$S\" xmlns:r=\"$RelationshipNamespace\">$content</worksheet>"

    /**
     * Row numbers follow argument order starting at 1, so the first string becomes row r="1".
     */
    private fun rows(vararg rows: String) = "<sheetData>" + rows.mapIndexed { i, cells -> "<row r=\"${i + 1}\">$cells</row>" }.joinToString("") + "</sheetData>"

    /** A workbook of [sheets], each a name, an optional state and its sheet XML. */
    private fun xlsx(sheets: List<Triple<String, String?, String>>, extraParts: Map<String, Any> = emptyMap(), workbookPr: String = ""): File {
        // Sheet i gets sheetId and r:id number i + 1. The state attribute is written only when a
        // state is given.
        val entries = sheets.mapIndexed { i, (name, state, _) ->
            "<sheet name=\"$name\" sheetId=\"${i + 1}\" r:id=\"rId${i + 1}\"${state?.let { " state=\"$it\"" }.orEmpty()}/>"
        }
        // Sheets use rId1 upward and the theme uses rId9, so the ids stay distinct for up to eight
        // sheets.
        val parts = mapOf(
            "xl/workbook.xml" to "<workbook xmlns=\"$S\" xmlns:r=\"$RelationshipNamespace\">$workbookPr<sheets>${entries.joinToString("")}</sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to relationships(
                *sheets.indices.map { Triple("rId${it + 1}", "worksheet", "worksheets/sheet${it + 1}.xml") }.toTypedArray(),
                Triple("rId9", "theme", "theme/theme1.xml"),
            ),
        ) + sheets.mapIndexed { i, sheet -> "xl/worksheets/sheet${i + 1}.xml" to sheet.third }
        // Extra parts go last in the map, so a styles or sharedStrings entry there replaces any
        // part of the same name.
        return writePackage(dir, "book.xlsx", parts + extraParts)
    }

    /**
     * Each row number maps to its cells' texts. If two rows shared an index, associate would keep
     * the last one.
     */
    private fun XlsxSheet.texts() = rows.associate { row -> row.rowIndex to row.cells.map { it.text } }

    @Test
    fun `parseWorkbook reads an xlsx`() {
        val data = sheetXml(
            "<dimension ref=\"A1:B4\"/><cols><col min=\"1\" max=\"1\" width=\"20\" customWidth=\"1\"/></cols>" +
                rows(
                    "<c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"inlineStr\"><is><t>Inline</t></is></c>",
                    "<c r=\"A2\" s=\"1\"><v>45000</v></c>",
                    "<c r=\"A3\" s=\"2\" t=\"s\"><v>1</v></c>",
                    "<c r=\"A4\" t=\"s\"><v>0</v></c>",
                ) + "<mergeCells count=\"1\"><mergeCell ref=\"A4:B4\"/></mergeCells>",
        )
        val file = xlsx(
            listOf(
                Triple("Data", null, data),
                Triple("Secret", "hidden", sheetXml(rows("<c r=\"A1\"><v>1</v></c>"))),
                Triple("Second", null, sheetXml(rows("<c r=\"A1\"><v>2.500</v></c>"))),
            ),
            mapOf(
                "xl/sharedStrings.xml" to "<sst xmlns=\"$S\"><si><t>Name</t></si>" +
                    "<si><r><t>Ri</t></r><r><t>ch</t></r><rPh sb=\"0\" eb=\"1\"><t>ruby</t></rPh></si></sst>",
                "xl/styles.xml" to "<styleSheet xmlns=\"$S\"><fonts count=\"2\"><font><sz val=\"11\"/></font><font><b/><sz val=\"11\"/></font></fonts>" +
                    "<fills count=\"3\"><fill><patternFill patternType=\"none\"/></fill><fill><patternFill patternType=\"gray125\"/></fill>" +
                    "<fill><patternFill patternType=\"solid\"><fgColor theme=\"4\"/></patternFill></fill></fills>" +
                    "<cellXfs count=\"3\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\"/><xf numFmtId=\"14\" fontId=\"0\" fillId=\"0\"/>" +
                    "<xf numFmtId=\"0\" fontId=\"1\" fillId=\"2\"/></cellXfs></styleSheet>",
                "xl/theme/theme1.xml" to Theme,
            ),
        )

        val workbook = OfficeLite.parseWorkbook(file)

        // The sheet with state "hidden" is left out of the result.
        assertEquals(listOf("Data", "Second"), workbook.sheets.map { it.name })
        val sheet = workbook.sheets[0]
        // A2 has serial 45000 with style 1, whose numFmtId 14 renders it as "3/15/23". A3's shared
        // string joins the runs "Ri" and "ch" and leaves out the phonetic text in rPh. A4 repeats
        // string 0 even though it starts a merge.
        assertEquals(mapOf(1 to listOf("Name", "Inline"), 2 to listOf("3/15/23"), 3 to listOf("Rich"), 4 to listOf("Name")), sheet.texts())
        val styled = sheet.rows[2].cells.single()
        // Style 2 points to font 1, which is bold, and to fill 2, whose foreground is theme colour
        // 4. That colour is resolved through the theme part to accent1's value.
        assertEquals(true to "4F81BD", styled.isBold to styled.fillRgb)
        // A4:B4 becomes XlsxRange(4, 1, 4, 2) with one-based row and column numbers.
        assertEquals(listOf(XlsxRange(4, 1, 4, 2)), sheet.mergedRanges)
        assertEquals(mapOf(1 to 20.0), sheet.columnWidths)
        // The value "2.500" has no style, so it is rendered without the trailing zeros.
        assertEquals(mapOf(1 to listOf("2.5")), workbook.sheets[1].texts())
        assertEquals(false, workbook.truncated)
    }

    @Test
    fun `parseWorkbook reads an xls`() {
        val workbook = OfficeLite.parseWorkbook(legacyResource("book.xls"))

        assertEquals(listOf("Sales", "Notes"), workbook.sheets.map { it.name })
        val sales = workbook.sheets[0]
        // Empty cell texts are filtered out so the comparison covers only the written values.
        val cells = sales.rows.associate { row -> row.rowIndex to row.cells.filter { it.text.isNotEmpty() }.map { it.text } }
        assertEquals(
            mapOf(1 to listOf("Region", "Units", "Price"), 2 to listOf("North", "42", "3.50"), 3 to listOf("South", "7", "2024-03-15"), 4 to listOf("Merged note")),
            cells,
        )
        assertEquals(true, sales.rows[0].cells[0].isBold)
        assertEquals(false, sales.rows[0].cells[1].isBold)
        assertEquals("FFFF00", sales.rows[2].cells[0].fillRgb)
        assertEquals(listOf(XlsxRange(4, 1, 4, 2)), sales.mergedRanges)
        assertEquals(mapOf(1 to listOf("Second sheet", "100")), workbook.sheets[1].texts())
    }

    @Test
    fun `an xls drawing gives its picture and its shape`() {
        val sheet = OfficeLite.parseWorkbook(legacyResource("drawing.xls")).sheets.single()

        val image = sheet.images.single()
        assertContentEquals(OnePixelPng, image.bytes)
        // The picture's anchor covers rows 2 to 5 and columns 2 to 3, as the numbers are reported
        // here.
        assertEquals(listOf(2, 2, 5, 3), listOf(image.rowIndex, image.columnIndex, image.toRowIndex, image.toColumnIndex))
        assertEquals(listOf(2 to 5), sheet.shapes.map { it.rowIndex to it.columnIndex })
    }

    @Test
    fun `maxSheetRows and maxSheetCells truncate`() {
        val twoByThree = sheetXml(rows("<c r=\"A1\"><v>1</v></c><c r=\"B1\"><v>2</v></c>", "<c r=\"A2\"><v>3</v></c>", "<c r=\"A3\"><v>4</v></c>"))
        val file = xlsx(listOf(Triple("One", null, twoByThree), Triple("Two", null, twoByThree)))

        val byRows = OfficeLite.parseWorkbook(file, OfficeLiteLimits(maxSheetRows = 2))
        // Each sheet has three rows, and the limit applies to each sheet, so both keep two. Each
        // sheet and the workbook are flagged as truncated.
        assertEquals(listOf(2, 2), byRows.sheets.map { it.rows.size })
        assertTrue(byRows.truncated && byRows.sheets.all { it.truncated })

        // The budget is spent by the first sheet's first row, so the second sheet is not read.
        val byCells = OfficeLite.parseWorkbook(file, OfficeLiteLimits(maxSheetCells = 2))
        assertEquals(listOf("One"), byCells.sheets.map { it.name })
        assertEquals(mapOf(1 to listOf("1", "2")), byCells.sheets[0].texts())
        assertTrue(byCells.truncated)
    }

    @Test
    fun `a package without workbook xml fails and a malformed sheet is dropped`() {
        // A package with no xl/workbook.xml must throw. A sheet whose XML ends unclosed is skipped
        // instead, with a warning that names it, while the other sheets are still read.
        val file = writePackage(dir, "empty.xlsx", mapOf("xl/styles.xml" to "<styleSheet xmlns=\"$S\"/>"))
        assertFailsWith<OfficeLiteException> { OfficeLite.parseWorkbook(file) }

        val workbook = OfficeLite.parseWorkbook(
            xlsx(listOf(Triple("Broken", null, "<worksheet xmlns=\"$S\"><sheetData>"), Triple("Fine", null, sheetXml(rows("<c r=\"A1\"><v>1</v></c>"))))),
        )
        assertEquals(listOf("Fine"), workbook.sheets.map { it.name })
        assertTrue(workbook.warnings.any { "Broken" in it })
    }

    @Test
    fun `number formats render each kind of code`() {
        val formats = listOf("0.0%", "#,##0.00;(#,##0.00)", "[h]:mm:ss", "yyyy-mm-dd", "\"USD \"0", "General", "0.00")
        val values = listOf("0.125", "-1234.5", "1.25", "0", "7", "2.50", "1.005")
        // Custom formats take ids from 164 upward, and cell style i points to numFmtId 164 + i.
        // Quotes inside a format code are escaped as &quot; so the attribute stays well formed.
        val styles = "<styleSheet xmlns=\"$S\"><numFmts>" +
            formats.mapIndexed { i, code -> "<numFmt numFmtId=\"${164 + i}\" formatCode=\"${code.replace("\"", "&quot;")}\"/>" }.joinToString("") +
            "</numFmts><cellXfs>" + formats.indices.joinToString("") { "<xf numFmtId=\"${164 + it}\"/>" } + "</cellXfs></styleSheet>"
        // The column letter is 'A' + i, so value i lands in column A, B, C and so on of row 1.
        val cells = values.mapIndexed { i, v -> "<c r=\"${'A' + i}1\" s=\"$i\"><v>$v</v></c>" }.joinToString("")
        val file = xlsx(listOf(Triple("Formats", null, sheetXml(rows(cells)))), mapOf("xl/styles.xml" to styles), "<workbookPr date1904=\"1\"/>")

        val texts = OfficeLite.parseWorkbook(file).sheets.single().texts()

        // Traced in order: 0.125 gives 12.5%; -1234.5 uses the second section with parentheses;
        // 1.25 days is 30 elapsed hours; 0 under date1904 is the base date; "USD " is copied as a
        // literal; General drops the trailing zero of 2.50; and 1.005 rounds up to 1.01 at two
        // places.
        assertEquals(listOf("12.5%", "(1,234.50)", "30:00:00", "1904-01-01", "USD 7", "2.5", "1.01"), texts[1])
    }

    @Test
    fun `an xls without a Workbook stream falls back to a preview sheet`() {
        // A word file copied under an .xls name has no Workbook stream. Its text should then
        // appear in a single "Legacy preview" sheet along with a warning.
        val file = legacyResource("report.doc").copyTo(File(dir, "report.xls"))

        val workbook = OfficeLite.parseWorkbook(file)

        assertEquals(listOf("Legacy preview"), workbook.sheets.map { it.name })
        assertTrue(workbook.sheets[0].rows.any { row -> row.cells.any { "Quarterly Report" in it.text } })
        assertTrue(workbook.warnings.isNotEmpty())
    }

    private companion object {
        const val S = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
        /**
         * The theme defines accent1 as 4F81BD, which the bold cell in the first test expects as
         * its fill.
         */
        const val Theme = "<a:theme xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><a:themeElements><a:clrScheme name=\"C\">" +
            "<a:dk1><a:sysClr val=\"windowText\" lastClr=\"000000\"/></a:dk1><a:lt1><a:srgbClr val=\"FFFFFF\"/></a:lt1>" +
            "<a:accent1><a:srgbClr val=\"4F81BD\"/></a:accent1></a:clrScheme></a:themeElements></a:theme>"
    }
}
