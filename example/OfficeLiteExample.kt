/*
 * Reads each path given on the command line and picks a printer from the kind that
 * OfficeLite.detectKind reports for the file name. Each printer makes one OfficeLite parse call,
 * prints the blocks, cells or shapes in order, and ends with the result's truncated flag and
 * warnings. An exception from any one file is caught and printed, so the paths after it are still
 * read.
 */
import dev.taltania.fileloom.office.OfficeLite
import dev.taltania.fileloom.office.OfficeLiteKind
import dev.taltania.fileloom.office.docx.DocxImage
import dev.taltania.fileloom.office.docx.DocxParagraph
import dev.taltania.fileloom.office.docx.DocxTable
import dev.taltania.fileloom.office.docx.DocxTextBox
import dev.taltania.fileloom.office.pptx.PptxChart
import dev.taltania.fileloom.office.pptx.PptxFillShape
import dev.taltania.fileloom.office.pptx.PptxFrame
import dev.taltania.fileloom.office.pptx.PptxLine
import dev.taltania.fileloom.office.pptx.PptxPicture
import dev.taltania.fileloom.office.pptx.PptxTable
import dev.taltania.fileloom.office.pptx.PptxTextShape
import dev.taltania.fileloom.office.xlsx.xlsxColumnName
import java.io.File

/** Reads each file named on the command line through OfficeLite and prints what it holds. */
fun main(args: Array<String>) {
    for (path in args) {
        val file = File(path)
        // The kind comes from the name alone, before the file is opened, and an unlisted extension
        // such as .odt gives null.
        val kind = OfficeLite.detectKind(file.name)
        println("== ${file.name}: ${kind ?: "not supported"}")
        // This catches every Exception, including the OfficeLiteException thrown for a file that
        // is not a valid package or that breaks a limit, so one bad file does not stop the loop.
        try {
            when (kind) {
                OfficeLiteKind.WORD -> printWord(file)
                OfficeLiteKind.SHEET -> printWorkbook(file)
                OfficeLiteKind.SLIDES -> printSlides(file)
                null -> Unit
            }
        } catch (e: Exception) {
            println("failed: ${e.message}")
        }
    }
}

private fun printWord(file: File) {
    val document = OfficeLite.parseWord(file)
    for (block in document.blocks) {
        when (block) {
            is DocxParagraph -> {
                // A heading level of 2 gives the prefix "[h2] ", and a null level or null list
                // marker becomes an empty string through orEmpty.
                val heading = block.format.headingLevel?.let { "[h$it] " }.orEmpty()
                val marker = block.format.listMarker?.let { "$it " }.orEmpty()
                println("$heading$marker${block.text}")
                // Images are printed after the paragraph's text, and all text boxes after all
                // images, whatever their order among the inlines.
                block.inlines.filterIsInstance<DocxImage>().forEach { println("image ${it.contentType} ${it.bytes.size} bytes") }
                block.inlines.filterIsInstance<DocxTextBox>().forEach { box -> box.paragraphs.forEach { println("text box: ${it.text}") } }
            }
            is DocxTable -> block.rows.forEach { row -> println(row.cells.joinToString(" | ") { cell -> cell.paragraphs.joinToString(" ") { it.text } }) }
        }
    }
    println("truncated ${document.truncated}; warnings ${document.warnings}")
}

private fun printWorkbook(file: File) {
    val workbook = OfficeLite.parseWorkbook(file)
    for (sheet in workbook.sheets) {
        println("sheet ${sheet.name}")
        for (row in sheet.rows) {
            // Cells with empty text are skipped, and the label is xlsxColumnName of the column
            // index joined directly to the row index.
            row.cells.filter { it.text.isNotEmpty() }.forEach { println("${xlsxColumnName(it.columnIndex)}${row.rowIndex} ${it.text}") }
        }
    }
    println("truncated ${workbook.truncated}; warnings ${workbook.warnings}")
}

private fun printSlides(file: File) {
    val presentation = OfficeLite.parseSlides(file)
    println("slide size ${presentation.slideWidthEmu} x ${presentation.slideHeightEmu} EMU")
    // The background is the first non-null of solid colour, gradient and picture, and the slide
    // number printed starts at 1.
    presentation.slides.forEachIndexed { index, slide ->
        val background = slide.backgroundColorRgb ?: slide.backgroundGradient?.let { "gradient" } ?: slide.backgroundPicture?.let { "picture" }
        println("slide ${index + 1}, background ${background ?: "none"}")
        for (shape in slide.shapes) {
            // This when is an expression with no else branch, so it must name every shape subtype
            // and a new subtype needs a branch here; listOfNotNull drops a paragraph's null
            // bullet.
            val text = when (shape) {
                is PptxTextShape -> "text " + shape.paragraphs.joinToString(" / ") { listOfNotNull(it.bullet, it.text).joinToString(" ") }
                is PptxFillShape -> "shape ${shape.geometry} fill ${shape.fillColorRgb}"
                is PptxLine -> "line ${shape.geometry} ${shape.stroke.colorRgb}"
                is PptxPicture -> "picture ${shape.contentType} ${shape.bytes.size} bytes"
                is PptxTable -> "table " + shape.rows.joinToString(" / ") { row -> row.cells.joinToString(" | ") { cell -> cell.paragraphs.joinToString(" ") { it.text } } }
                is PptxChart -> "chart ${shape.type} " + shape.series.joinToString("; ") { series ->
                    "${series.name}: " + series.points.joinToString(", ") { "${it.label}=${it.value}" }
                }
            }
            println("  ${frameText(shape.frame)} $text")
        }
    }
    println("truncated ${presentation.truncated}; warnings ${presentation.warnings}")
}

/**
 * Frame values are printed as stored, in EMU: position first, then width x height.
 */
private fun frameText(frame: PptxFrame) = "(${frame.xEmu}, ${frame.yEmu}, ${frame.widthEmu} x ${frame.heightEmu})"
