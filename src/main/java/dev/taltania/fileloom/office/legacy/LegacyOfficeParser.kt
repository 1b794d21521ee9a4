/*
 * Converts legacy binary Word, Excel and PowerPoint files into the library's document, workbook
 * and presentation models by opening the file as a compound binary container and reading the
 * stream each format keeps its content in. Each public entry point first tries a structured
 * reader: the Word piece table or text range, a walk over the BIFF workbook records, or the
 * PowerPoint record tree. If that fails, it scrapes printable text from the stream, and then from
 * the raw file, so some result is still returned. The workbook path reads workbook-wide tables
 * (shared strings, formats, fonts, XF styles, palette, code page, date mode, pictures) in one
 * pass, then walks each visible sheet's record range with those tables. Text readers share
 * character budgets passed through recursion, and each result carries a truncation flag next to
 * its content.
 */
package dev.taltania.fileloom.office.legacy

import dev.taltania.fileloom.office.OfficeLiteLimits
import dev.taltania.fileloom.office.docx.DocxBlock
import dev.taltania.fileloom.office.docx.DocxDocument
import dev.taltania.fileloom.office.docx.DocxParagraph
import dev.taltania.fileloom.office.docx.DocxTable
import dev.taltania.fileloom.office.docx.DocxTableCell
import dev.taltania.fileloom.office.docx.DocxTableRow
import dev.taltania.fileloom.office.docx.DocxTextRun
import dev.taltania.fileloom.office.pptx.PptxFrame
import dev.taltania.fileloom.office.pptx.PptxParagraph
import dev.taltania.fileloom.office.pptx.PptxPresentation
import dev.taltania.fileloom.office.pptx.PptxRun
import dev.taltania.fileloom.office.pptx.PptxSlide
import dev.taltania.fileloom.office.pptx.PptxTextShape
import dev.taltania.fileloom.office.xlsx.XlsxAlignment
import dev.taltania.fileloom.office.xlsx.XlsxCell
import dev.taltania.fileloom.office.xlsx.XlsxCellBorder
import dev.taltania.fileloom.office.xlsx.XlsxCellBorders
import dev.taltania.fileloom.office.xlsx.XlsxCellFormat
import dev.taltania.fileloom.office.xlsx.XlsxImage
import dev.taltania.fileloom.office.xlsx.XlsxRange
import dev.taltania.fileloom.office.xlsx.XlsxRow
import dev.taltania.fileloom.office.xlsx.XlsxShape
import dev.taltania.fileloom.office.xlsx.XlsxSheet
import dev.taltania.fileloom.office.xlsx.XlsxVerticalAlignment
import dev.taltania.fileloom.office.xlsx.XlsxWorkbook
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong

// Reads legacy binary Word, Excel and PowerPoint files and turns them into the library's document models.
object LegacyOfficeParser {
    /**
     * Tries readers in a fixed order and uses the first non-null result: the piece table or text
     * range of the WordDocument stream, then a printable-text scrape of that stream, then a scrape
     * of the raw file. The file scrape never returns null, so a preview always exists, at worst
     * holding only the fallback paragraph.
     */
    fun parseWord(file: File, limits: OfficeLiteLimits): DocxDocument {
        val compound = openCompound(file, limits)
        // The compound container is null when the file cannot be opened as one, and the stream is
        // null when the container lacks it; both cases go straight to the raw-file scrape.
        val wordDocumentStream = compound?.stream("WordDocument")
        val preview =
            when {
                wordDocumentStream != null -> {
                    // The table stream named by the FIB flag comes first in this list, and the
                    // other table stream, if present, follows as a second try.
                    val wordTables = compound.wordTableStreams(wordDocumentStream)
                    // Returns null when the stream does not start with the Word FIB identifier, or
                    // when neither the piece table nor the FIB text range yields text.
                    extractWordDocumentPreviewText(wordDocumentStream, wordTables, limits)
                        ?: extractPreviewText(wordDocumentStream, limits, compound = true)
                        ?: extractPreviewText(file, limits)
                }
                else -> extractPreviewText(file, limits)
            }
        // Lines holding the table cell separator become table rows. All other lines become plain
        // paragraphs.
        return DocxDocument(
            blocks = preview.lines.toLegacyWordBlocks(),
            truncated = preview.truncated,
            warnings = preview.warnings,
        )
    }

    /**
     * The structured BIFF read wins whenever it produces at least one sheet. Otherwise the
     * workbook stream, or else the raw file, is scraped into a single text sheet.
     */
    fun parseWorkbook(file: File, limits: OfficeLiteLimits): XlsxWorkbook {
        val compound = openCompound(file, limits)
        // Tries the stream named "Workbook" before "Book" and takes the first that exists.
        val workbookStream = compound?.firstStream("Workbook", "Book")
        val biffWorkbook =
            workbookStream
                ?.let { parseBiffWorkbookSheets(it, limits) }
                ?.takeIf { it.isNotEmpty() }
        if (biffWorkbook != null) {
            // The structured path reports no warnings. The workbook counts as truncated when any
            // single sheet hit a row or cell limit.
            return XlsxWorkbook(
                sheets = biffWorkbook,
                truncated = biffWorkbook.any { it.truncated },
                warnings = emptyList(),
            )
        }

        val preview =
            when {
                workbookStream != null ->
                    extractPreviewText(workbookStream, limits, compound = true)
                        ?: extractPreviewText(file, limits)
                else -> extractPreviewText(file, limits)
            }
        // Each scraped line becomes one row, split into cells on tabs or commas. Rows and columns
        // are numbered from 1, so the first line "a,b" becomes row 1 with "a" in column 1 and "b"
        // in column 2.
        val rows =
            preview.lines.mapIndexed { rowIndex, line ->
                XlsxRow(rowIndex = rowIndex + 1, cells = splitSpreadsheetLine(line).mapIndexed { columnIndex, value ->
                    XlsxCell(columnIndex = columnIndex + 1, text = value)
                })
            }
        return XlsxWorkbook(
            sheets = listOf(XlsxSheet(name = "Legacy preview", rows = rows, truncated = preview.truncated)),
            truncated = preview.truncated,
            warnings = preview.warnings,
        )
    }

    /**
     * Takes the slide size from the PowerPoint Document stream when a DocumentAtom is found and
     * uses the default constants otherwise. It then prefers per-slide text and falls back to one
     * slide holding all text found in the stream or file.
     */
    fun parseSlides(file: File, limits: OfficeLiteLimits): PptxPresentation {
        val compound = openCompound(file, limits)
        val powerPointDocumentStream = compound?.stream("PowerPoint Document")
        // A null stream or a missing or non-positive DocumentAtom size leaves the default width
        // and height in place.
        val slideSize = powerPointDocumentStream?.let { extractPowerPointSlideSize(it) } ?: LegacyPowerPointSlideSize(
            widthEmu = DEFAULT_SLIDE_WIDTH_EMU,
            heightEmu = DEFAULT_SLIDE_HEIGHT_EMU,
        )
        // Null when the stream is missing or when neither slide-list nor slide-container scanning
        // finds a single slide.
        val slidePreviews = powerPointDocumentStream?.let { extractPowerPointDocumentSlidePreviews(it, limits) }
        if (slidePreviews != null) {
            return PptxPresentation(
                slideWidthEmu = slideSize.widthEmu,
                slideHeightEmu = slideSize.heightEmu,
                slides = slidePreviews.slides.map { it.toLegacyPptxSlide(slideSize) },
                truncated = slidePreviews.truncated,
                warnings = listOf("Legacy binary PowerPoint document uses Fileloom-owned slide text-atom extraction."),
            )
        }
        // The fallback chain for when no per-slide structure was found: flat text-atom extraction
        // over the whole stream comes first.
        val preview =
            when {
                powerPointDocumentStream != null ->
                    extractPowerPointDocumentPreviewText(powerPointDocumentStream, limits)
                        ?: if (powerPointDocumentStream.looksLikePowerPointRecordStream()) {
                            LegacyPreviewText(
                                lines = emptyList(),
                                truncated = false,
                                warnings = listOf("Legacy binary PowerPoint document contains no readable slide text."),
                            )
                        } else {
                            // Used only when the stream does not look like a record stream at all.
                            // Its null result would then fall through to the raw-file scrape.
                            extractPreviewText(powerPointDocumentStream, limits, compound = true)
                        }
                            ?: extractPreviewText(file, limits)
                else -> extractPreviewText(file, limits)
            }
        // Every fallback path ends in a presentation with exactly one slide holding all collected
        // lines.
        return PptxPresentation(
            slideWidthEmu = slideSize.widthEmu,
            slideHeightEmu = slideSize.heightEmu,
            slides = listOf(preview.toLegacyPptxSlide(slideSize)),
            truncated = preview.truncated,
            warnings = preview.warnings,
        )
    }

    /**
     * Builds one slide with a single text shape inset 457,200 EMU (half an inch) from the top-left
     * corner and shrunk by 914,400 EMU (one inch) in each dimension. A 9,144,000 EMU wide slide
     * gets an 8,229,600 EMU wide shape, and a slide narrower than an inch gets width 0 instead of
     * a negative value. Each line becomes one paragraph with one run.
     */
    private fun LegacyPreviewText.toLegacyPptxSlide(slideSize: LegacyPowerPointSlideSize): PptxSlide =
        PptxSlide(
            shapes = listOf(
                PptxTextShape(
                    frame = PptxFrame(
                        xEmu = 457_200L,
                        yEmu = 457_200L,
                        widthEmu = (slideSize.widthEmu - 914_400L).coerceAtLeast(0L),
                        heightEmu = (slideSize.heightEmu - 914_400L).coerceAtLeast(0L),
                    ),
                    paragraphs = lines.map { line ->
                        PptxParagraph(
                            runs = listOf(PptxRun(text = line)),
                        )
                    },
                ),
            ),
        )

    /**
     * Starts the DocumentAtom search at the beginning of the stream at depth 0.
     */
    private fun extractPowerPointSlideSize(bytes: ByteArray): LegacyPowerPointSlideSize? =
        scanPowerPointDocumentAtomSlideSize(bytes, start = 0, end = bytes.size, depth = 0)

    /**
     * Walks the PowerPoint record tree depth first and returns the first DocumentAtom with
     * positive dimensions. Each record starts with an 8-byte header: a u16 options word, whose low
     * 4 bits are the version and whose upper 12 bits are the instance, then a u16 record type and
     * an i32 payload length.
     */
    private fun scanPowerPointDocumentAtomSlideSize(
        bytes: ByteArray,
        start: Int,
        end: Int,
        depth: Int,
    ): LegacyPowerPointSlideSize? {
        // The depth cap stops runaway recursion on nested or cyclic-looking container data.
        if (depth > PPT_MAX_RECORD_DEPTH) return null
        var offset = start
        while (offset + 8 <= end) {
            val options = u16(bytes, offset)
            val recordType = u16(bytes, offset + 2)
            val length = i32(bytes, offset + 4)
            // A negative length or a payload running past the enclosing range aborts the whole
            // search with null. Later siblings are not tried.
            if (length < 0) return null
            val payloadStart = offset + 8
            val payloadEnd = payloadStart + length
            // The first check catches integer overflow of payloadStart + length, and the second
            // keeps child records inside the parent's payload.
            if (payloadEnd < payloadStart || payloadEnd > end) return null
            val version = options and 0x000F
            // DocumentAtom: starts with the slide width and height in master units, 576 to the
            // inch
            if (recordType == 1001 && payloadStart + 8 <= payloadEnd) {
                val widthMaster = i32(bytes, payloadStart)
                val heightMaster = i32(bytes, payloadStart + 4)
                if (widthMaster > 0 && heightMaster > 0) {
                    // Multiplies by the Long constant before dividing, so large master values
                    // cannot overflow Int. For example, 5,760 master units become 5,760 × 914,400
                    // / 576 = 9,144,000 EMU, which is ten inches.
                    return LegacyPowerPointSlideSize(
                        widthEmu = widthMaster * 914_400L / 576,
                        heightEmu = heightMaster * 914_400L / 576,
                    )
                }
            }
            // Version 0xF marks a container record whose payload holds further records
            if (version == 0x000F) {
                // A match found inside a container returns immediately. Otherwise scanning
                // continues with the container's next sibling.
                scanPowerPointDocumentAtomSlideSize(bytes, payloadStart, payloadEnd, depth + 1)?.let { return it }
            }
            // Moves to the next sibling by skipping this record's whole payload. Atom contents are
            // never scanned as headers.
            offset = payloadEnd
        }
        return null
    }

    /**
     * Runs two independent passes over the stream, each with its own character counter capped at
     * maxChars. One reads text from SlideListWithText containers and the other from slide
     * containers. When the slide-list pass finds slides, the two lists are merged by position.
     * Otherwise the slide-container list is used on its own.
     */
    private fun extractPowerPointDocumentSlidePreviews(
        bytes: ByteArray,
        limits: OfficeLiteLimits,
    ): PowerPointSlidePreviews? {
        val maxChars = minOf(limits.maxTextChars, MAX_LEGACY_PREVIEW_CHARS)
        val slideListSlides = mutableListOf<LegacyPreviewText>()
        val slidePartSlides = mutableListOf<LegacyPreviewText>()
        // A one-element IntArray serves as a mutable counter that every level of the recursive
        // scan updates in place, so the budget covers the whole pass and not one container.
        val slideListChars = IntArray(1)
        val slideListTruncated =
            scanPowerPointSlideListContainers(bytes, 0, bytes.size, 0, maxChars, slideListChars, slideListSlides)
        val slidePartChars = IntArray(1)
        val slidePartTruncated =
            scanPowerPointSlideContainers(bytes, 0, bytes.size, 0, maxChars, slidePartChars, slidePartSlides)
        // Slide containers yield one entry per container even when it holds no text, so their list
        // may hold slides with empty lines.
        val slides =
            if (slideListSlides.isNotEmpty()) {
                mergePowerPointSlidePreviews(slideListSlides, slidePartSlides)
            } else {
                slidePartSlides
            }
        // Null tells parseSlides to use the flat single-slide fallback.
        if (slides.isEmpty()) return null
        return PowerPointSlidePreviews(
            slides = slides,
            truncated = slideListTruncated || slidePartTruncated || slides.any { it.truncated },
        )
    }

    /**
     * Collects every text atom outside skipped containers into one text, in record order. A
     * minimum line length of 1 keeps single-character lines such as bullet labels or numbers.
     */
    private fun extractPowerPointDocumentPreviewText(bytes: ByteArray, limits: OfficeLiteLimits): LegacyPreviewText? {
        val text = StringBuilder()
        val charsUsed = IntArray(1)
        val truncated =
            scanPowerPointRecords(
                bytes = bytes,
                start = 0,
                end = bytes.size,
                depth = 0,
                maxChars = minOf(limits.maxTextChars, MAX_LEGACY_PREVIEW_CHARS),
                collectedChars = charsUsed,
                text = text,
            )
        // No text at all yields null, so the caller can tell apart a record stream without text
        // and a stream that is not records.
        if (text.isEmpty()) return null
        return LegacyPreviewText(
            lines = normalizedLegacyPowerPointLines(text.toString(), minimumLineLength = 1),
            truncated = truncated,
            warnings = listOf("Legacy binary PowerPoint document uses Fileloom-owned text-atom extraction."),
        )
    }

    /**
     * Pairs slides by index and covers the longer list, so extra slides from either source still
     * appear. Lines from the slide list come first, followed by slide-part lines not already
     * present, with duplicates removed in first-seen order. For example, ["Title","Body"] and
     * ["Body","Note"] merge to ["Title","Body","Note"].
     */
    private fun mergePowerPointSlidePreviews(
        slideListSlides: List<LegacyPreviewText>,
        slidePartSlides: List<LegacyPreviewText>,
    ): List<LegacyPreviewText> {
        val count = maxOf(slideListSlides.size, slidePartSlides.size)
        return (0 until count).map { index ->
            val slideList = slideListSlides.getOrNull(index)
            val slidePart = slidePartSlides.getOrNull(index)
            val lines =
                linkedSetOf<String>().apply {
                    slideList?.lines?.let { addAll(it) }
                    slidePart?.lines?.let { addAll(it) }
                }.toList()
            LegacyPreviewText(
                lines = lines,
                truncated = slideList?.truncated == true || slidePart?.truncated == true,
                warnings =
                    listOf(
                        "Legacy binary PowerPoint slide uses Fileloom-owned merged slide-list and drawing text extraction.",
                    ),
            )
        }
    }

    /**
     * Descends through containers looking for SlideListWithText with instance 0 and hands each one
     * it finds to the slide-list scanner. Other containers are searched recursively and atoms are
     * ignored. A malformed header ends scanning at that level only, unlike the slide-size search,
     * which aborts.
     */
    private fun scanPowerPointSlideListContainers(
        bytes: ByteArray,
        start: Int,
        end: Int,
        depth: Int,
        maxChars: Int,
        collectedChars: IntArray,
        slides: MutableList<LegacyPreviewText>,
    ): Boolean {
        if (depth > PPT_MAX_RECORD_DEPTH) return true
        var offset = start
        var truncated = false
        // Scanning stops once any nested call reports truncation, so no further slides are added
        // after the budget runs out.
        while (offset + 8 <= end && !truncated) {
            val options = u16(bytes, offset)
            val recordType = u16(bytes, offset + 2)
            val length = i32(bytes, offset + 4)
            if (length < 0) break
            val payloadStart = offset + 8
            val payloadEnd = payloadStart + length
            if (payloadEnd < payloadStart || payloadEnd > end) break
            val version = options and 0x000F
            if (version == 0x000F) {
                // SlideListWithText container with instance 0 lists the slides
                truncated =
                    if (recordType == 0x0FF0 && powerPointRecordInstance(options) == 0) {
                        scanPowerPointSlideListWithText(
                            bytes = bytes,
                            start = payloadStart,
                            end = payloadEnd,
                            depth = depth + 1,
                            maxChars = maxChars,
                            collectedChars = collectedChars,
                            slides = slides,
                        )
                    } else {
                        scanPowerPointSlideListContainers(
                            bytes = bytes,
                            start = payloadStart,
                            end = payloadEnd,
                            depth = depth + 1,
                            maxChars = maxChars,
                            collectedChars = collectedChars,
                            slides = slides,
                        )
                    }
            }
            offset = payloadEnd
        }
        return truncated
    }

    /**
     * The instance sits in the upper 12 bits of the options word. For example, options 0x001F
     * gives instance 1 and version 0xF.
     */
    private fun powerPointRecordInstance(options: Int): Int = options ushr 4

    /**
     * Turns every slide container (type 0x03EE) into one preview, gathering its text with the
     * generic record scanner. Other containers are searched recursively for slide containers.
     * Slide containers inside a slide container are not searched as separate slides, because the
     * slide's payload goes to the text scanner.
     */
    private fun scanPowerPointSlideContainers(
        bytes: ByteArray,
        start: Int,
        end: Int,
        depth: Int,
        maxChars: Int,
        collectedChars: IntArray,
        slides: MutableList<LegacyPreviewText>,
    ): Boolean {
        if (depth > PPT_MAX_RECORD_DEPTH) return true
        var offset = start
        var truncated = false
        while (offset + 8 <= end && !truncated) {
            val options = u16(bytes, offset)
            val recordType = u16(bytes, offset + 2)
            val length = i32(bytes, offset + 4)
            if (length < 0) break
            val payloadStart = offset + 8
            val payloadEnd = payloadStart + length
            if (payloadEnd < payloadStart || payloadEnd > end) break
            val version = options and 0x000F
            if (version == 0x000F) {
                // Slide container: collect the text of one slide
                if (recordType == 0x03EE) {
                    val slideText = StringBuilder()
                    val slideTruncated =
                        scanPowerPointRecords(
                            bytes = bytes,
                            start = payloadStart,
                            end = payloadEnd,
                            depth = depth + 1,
                            maxChars = maxChars,
                            collectedChars = collectedChars,
                            text = slideText,
                        )
                    // A slide container with no text atoms still adds an entry with no lines,
                    // which keeps positions aligned for the merge step.
                    slides += LegacyPreviewText(
                        lines =
                            if (slideText.isEmpty()) {
                                emptyList()
                            } else {
                                normalizedLegacyPowerPointLines(slideText.toString(), minimumLineLength = 1)
                            },
                        truncated = slideTruncated,
                        warnings = listOf("Legacy binary PowerPoint slide uses Fileloom-owned text-atom extraction."),
                    )
                    // Stops adding slides once the shared counter reaches maxChars, even when the
                    // last slide fit exactly.
                    truncated = slideTruncated || collectedChars[0] >= maxChars
                } else {
                    truncated =
                        scanPowerPointSlideContainers(
                            bytes = bytes,
                            start = payloadStart,
                            end = payloadEnd,
                            depth = depth + 1,
                            maxChars = maxChars,
                            collectedChars = collectedChars,
                            slides = slides,
                        )
                }
            }
            offset = payloadEnd
        }
        return truncated
    }


    /**
     * Splits the children of one SlideListWithText container into slides, starting a new slide at
     * each record of type 1011 and collecting text atoms into the current slide. Text found before
     * the first 1011 record is not dropped: flushSlide returns early without clearing the buffer,
     * so that text becomes part of the first slide.
     */
    private fun scanPowerPointSlideListWithText(
        bytes: ByteArray,
        start: Int,
        end: Int,
        depth: Int,
        maxChars: Int,
        collectedChars: IntArray,
        slides: MutableList<LegacyPreviewText>,
    ): Boolean {
        if (depth > PPT_MAX_RECORD_DEPTH) {
            return true
        }
        var offset = start
        var truncated = false
        // The buffer is replaced on each flush and not cleared, so a StringBuilder already handed
        // to a nested scan is never reused.
        var currentText = StringBuilder()
        var currentSlideStarted = false
        // A local function, so it can read and reset the buffer and the started flag of the
        // enclosing scan.
        fun flushSlide() {
            if (!currentSlideStarted) {
                return
            }
            val text = currentText.toString()
            currentText = StringBuilder()
            currentSlideStarted = false
            // Lines are deduplicated within one slide only and capped at 500 per slide; a slide
            // with no text gets no lines, not the fallback paragraph.
            val slideLines = normalizedLegacyPowerPointLines(text, minimumLineLength = 1)
                .takeUnless { it.isLegacyFallbackOnly() }.orEmpty().asSequence().splitOnNul()
                .map { it.collapseHorizontalWhitespace() }
                .filter { line -> line.length >= 1 }
                .distinct()
                .take(500)
                .toList()
            // Slides whose text reduces to no lines are not added, so the number of previews can
            // be smaller than the number of 1011 records. The truncated flag recorded is the
            // running state at the moment of the flush.
            if (slideLines.isNotEmpty()) {
                slides += LegacyPreviewText(
                    lines = slideLines,
                    truncated = truncated,
                    warnings = listOf("Legacy binary PowerPoint treats each SlideBase as one preview slide."),
                )
            }
        }
        while (offset + 8 <= end && !truncated) {
            val options = u16(bytes, offset)
            val recordType = u16(bytes, offset + 2)
            val size = i32(bytes, offset + 4)
            if (size < 0) break
            val payloadStart = offset + 8
            val payloadEnd = payloadStart + size
            if (payloadEnd < payloadStart || payloadEnd > end) break
            // Record type 1011 starts the text of the next slide.
            if (recordType == 1011) {
                // Closes the slide collected so far before the new slide's marker takes effect.
                flushSlide()
                currentSlideStarted = true
            } else {
                val recordVersion = options and 0x0f
                val isContainer = recordVersion == 0x0f
                truncated = when {
                    // Containers are scanned from their payload. Atoms are scanned starting at
                    // their own header, so the generic scanner reads the atom as a one-record
                    // range and decodes it when it is a text atom.
                    isContainer -> scanPowerPointRecords(
                        bytes = bytes,
                        start = payloadStart,
                        end = payloadEnd,
                        depth = depth + 1,
                        maxChars = maxChars,
                        collectedChars = collectedChars,
                        text = currentText,
                    )
                    else -> scanPowerPointRecords(
                        bytes = bytes,
                        start = offset,
                        end = payloadEnd,
                        depth = depth + 1,
                        maxChars = maxChars,
                        collectedChars = collectedChars,
                        text = currentText,
                    )
                }
            }
            offset = payloadEnd
        }
        // Flushes the last slide, which has no following 1011 record to trigger its flush.
        flushSlide()
        return truncated
    }

    /**
     * Appends the text of every text atom in the range to text, one atom per line, while skipping
     * containers that hold notes, masters, handouts and tags. It returns true when the depth cap
     * is hit or the shared budget ran out. The trailing newline does not count against the budget.
     */
    private fun scanPowerPointRecords(
        bytes: ByteArray,
        start: Int,
        end: Int,
        depth: Int,
        maxChars: Int,
        collectedChars: IntArray,
        text: StringBuilder,
    ): Boolean {
        if (depth > PPT_MAX_RECORD_DEPTH) {
            return true
        }
        var offset = start
        var truncated = false
        while (offset + 8 <= end && !truncated) {
            val options = u16(bytes, offset)
            val recordType = u16(bytes, offset + 2)
            val size = i32(bytes, offset + 4)
            if (size < 0) break
            val payloadStart = offset + 8
            val payloadEnd = payloadStart + size
            if (payloadEnd < payloadStart || payloadEnd > end) break
            val recordVersion = options and 0x0f
            val isContainer = recordVersion == 0x0f
            // Containers recurse and atoms are decoded. A container's own type is never treated as
            // text.
            if (isContainer) {
                if (!isPowerPointNonSlideTextContainer(recordType, options)) {
                    truncated = scanPowerPointRecords(
                        bytes = bytes,
                        start = payloadStart,
                        end = payloadEnd,
                        depth = depth + 1,
                        maxChars = maxChars,
                        collectedChars = collectedChars,
                        text = text,
                    )
                }
            } else {
                // 4000: UTF-16 text chars, 4008: 8-bit text bytes, 4026: CString.
                val atomText = when (recordType) {
                    // Type 4000 payloads are UTF-16LE, two bytes per character.
                    4000 -> bytes.copyOfRange(payloadStart, payloadEnd).toString(StandardCharsets.UTF_16LE)
                    4008 -> decodeLegacyByteText(bytes.copyOfRange(payloadStart, payloadEnd))
                    // A CString payload can hold either UTF-16 or single-byte text, so the two
                    // decodings are compared and the better one is kept.
                    4026 -> decodePowerPointCString(bytes.copyOfRange(payloadStart, payloadEnd))
                    else -> null
                }
                // Atoms that are empty or whitespace-only are skipped and use none of the budget.
                if (atomText != null && atomText.isNotBlank()) {
                    val remaining = maxChars - collectedChars[0]
                    if (remaining <= 0) {
                        truncated = true
                    } else {
                        // Accepts only what fits the budget. For example, with maxChars 100, 95
                        // already used and a 10-character atom, the first 5 characters are
                        // appended, truncated becomes true and the loop ends.
                        val accepted = atomText.take(remaining)
                        text.append(accepted).append('\n')
                        collectedChars[0] += accepted.length
                        truncated = atomText.length > accepted.length
                    }
                }
            }
            offset = payloadEnd
        }
        return truncated
    }

    // Notes, main master and handout containers, master or notes text lists, and programmable
    // tags, whose names such as "___PPT10" are CStrings, are skipped.
    private fun isPowerPointNonSlideTextContainer(recordType: Int, options: Int): Boolean =
        when (recordType) {
            1008,
            1016,
            4041,
            5000,
            -> true
            // 4080 is 0x0FF0, the SlideListWithText type checked above. Instance 0 holds slide
            // text and is scanned, while any other instance is skipped.
            4080 -> powerPointRecordInstance(options) != 0
            else -> false
        }

    /**
     * Checks whether the stream starts with a chain of well-formed PowerPoint record headers,
     * looking at up to four of them. A header with type 0 and size 0, a negative size, or a
     * payload past the end stops the check. The answer is true when at least one well-formed
     * record came before the stop.
     */
    private fun ByteArray.looksLikePowerPointRecordStream(): Boolean {
        var offset = 0
        var records = 0
        while (offset + 8 <= this.size && records < 4) {
            val recordType = u16(this, offset + 2)
            val size = i32(this, offset + 4)
            val payloadEnd = offset + 8 + size
            if (recordType == 0 && size == 0) return records > 0
            if (size < 0 || payloadEnd < offset + 8 || payloadEnd > this.size) return records > 0
            records += 1
            offset = payloadEnd
        }
        return records > 0
    }

    /**
     * Decodes the bytes as both UTF-16LE and single-byte text. UTF-16 is kept unless it reduces to
     * the fallback paragraph alone, or unless the bytes look single-byte and the byte decoding has
     * readable letters. This is the same rule legacyWordTextRangeLines applies to Word text
     * ranges.
     */
    private fun decodePowerPointCString(bytes: ByteArray): String {
        val utf16 = bytes.toString(StandardCharsets.UTF_16LE)
        val byteText = decodeLegacyByteText(bytes)
        val utf16Lines = normalizedLegacyPowerPointLines(utf16)
        val byteLines = normalizedLegacyPowerPointLines(byteText)
        if (utf16Lines.isLegacyFallbackOnly()) return byteText
        if (!byteLines.isLegacyFallbackOnly() && bytes.looksLikeSingleByteLegacyText() && byteLines.hasReadableDecodedText()) {
            return byteText
        }
        return utf16
    }

    private fun extractCompoundPreviewText(
        file: File,
        limits: OfficeLiteLimits,
        streamNames: List<String>,
    ): LegacyPreviewText? {
        val compound = openCompound(file, limits) ?: return null
        val streams = streamNames.mapNotNull { name -> compound.stream(name) }
        if (streams.isEmpty()) {
            return null
        }
        val out = ByteArrayOutputStream()
        streams.forEach { stream ->
            out.write(stream)
            out.write('\n'.code)
        }
        return extractPreviewText(out.toByteArray(), limits, compound = true)
    }

    // The byte readers of LegacyOfficeParserHelpers.kt, called in plain form as u16(bytes, offset).
    private fun u16(bytes: ByteArray, offset: Int): Int = bytes.u16(offset)

    private fun i32(bytes: ByteArray, offset: Int): Int = bytes.i32(offset)

    private fun i64(bytes: ByteArray, offset: Int): Long = bytes.i64(offset)

    /**
     * Opens the container with a per-stream byte cap of the smaller of the configured part limit
     * and 2,000,000 bytes.
     */
    private fun openCompound(file: File, limits: OfficeLiteLimits): CompoundBinaryFile? =
        CompoundBinaryFile.open(
            file = file,
            maxBytes = min(limits.maxXmlPartBytes, 2_000_000),
        )

    /**
     * Returns the first of the named streams the container holds, trying names in the given order.
     */
    private fun CompoundBinaryFile.firstStream(vararg names: String): ByteArray? =
        names.firstNotNullOfOrNull { name -> stream(name) }

    /**
     * Lists the table streams to try for piece-table extraction, with the one selected by the FIB
     * flag word at offset 10 first. Both names are returned when both streams exist, so a wrongly
     * set flag still leads to the other stream being tried. A null container gives an empty list.
     */
    private fun CompoundBinaryFile?.wordTableStreams(wordDocumentBytes: ByteArray): List<ByteArray> {
        if (this == null) {
            return emptyList()
        }
        // fWhichTblStm selects the 1Table stream.
        val flags = u16(wordDocumentBytes, 10)
        val preferredTable = if (flags and WORD_TABLE_STREAM_FLAG != 0) "1Table" else "0Table"
        val fallbackTable = if (preferredTable == "1Table") "0Table" else "1Table"
        return listOf(preferredTable, fallbackTable).mapNotNull { name -> this.stream(name) }
    }

    /**
     * Returns null unless the stream starts with the Word FIB identifier. It then tries the piece
     * table in each table stream in order, and finally the raw byte range between the FIB's text
     * start and end offsets.
     */
    private fun extractWordDocumentPreviewText(
        bytes: ByteArray,
        tableStreams: List<ByteArray>,
        limits: OfficeLiteLimits,
    ): LegacyPreviewText? {
        // 0xA5EC identifies a binary Word FIB.
        if (u16(bytes, 0) != 42476) {
            return null
        }
        for (table in tableStreams) {
            extractWordPieceTablePreviewText(bytes, table, limits)?.let { return it }
        }
        // The FIB stores the text start and end offsets at bytes 24 and 28. They are used only
        // when they form a non-empty range inside the stream.
        val fcMin = i32(bytes, 24)
        val fcMac = i32(bytes, 28)
        if (fcMin >= 0 && fcMin < fcMac && fcMac <= bytes.size) {
            val rangeLimit = min(limits.maxXmlPartBytes, MAX_LEGACY_PREVIEW_CHARS)
            // Caps the range length. For example, with fcMin 1,024, fcMac 500,000 and a range
            // limit of 100,000, only bytes 1,024 to 101,024 are read and the result is marked
            // truncated.
            val limitedMac = min(fcMac, fcMin + rangeLimit)
            val range = bytes.copyOfRange(fcMin, limitedMac)
            return LegacyPreviewText(
                lines = legacyWordTextRangeLines(range),
                truncated = limitedMac < fcMac,
                warnings = listOf("Legacy binary Word document uses Fileloom-owned WordDocument text-range extraction."),
            )
        }
        return null
    }

    /**
     * Reads text through the CLX piece table in a table stream. Leading Prc blocks are skipped
     * until the Pcdt block, whose PlcPcd holds n+1 four-byte character positions followed by n
     * eight-byte piece descriptors. Each piece is then decoded from the WordDocument stream as
     * UTF-16 or single-byte text. Any piece pointing outside the stream makes the whole result
     * null, not just that piece.
     */
    private fun extractWordPieceTablePreviewText(
        documentBytes: ByteArray,
        tableBytes: ByteArray,
        limits: OfficeLiteLimits,
    ): LegacyPreviewText? {
        // Field 33 of the FIB holds fcClx/lcbClx.
        val clxRange = wordFibFieldRange(documentBytes, WORD_FIB_FIELD_CLX) ?: return null
        // The CLX must lie wholly inside this table stream, or this stream is skipped.
        if (clxRange.last >= tableBytes.size) {
            return null
        }
        var offset = clxRange.first
        val clxEnd = clxRange.last + 1
        // Skip Prc entries (0x01) up to the Pcdt entry (0x02).
        while (offset < clxEnd && tableBytes[offset].toInt() == 0x01) {
            if (offset + 3 > clxEnd) {
                return null
            }
            // Each Prc block is one type byte, a u16 size and that many data bytes, so the cursor
            // moves by 3 + size.
            val size = u16(tableBytes, offset + 1)
            offset += 3 + size
        }
        if (offset + 5 > clxEnd || tableBytes[offset].toInt() != 0x02) {
            return null
        }
        val pcdSize = i32(tableBytes, offset + 1)
        val pcdStart = offset + 5
        val pcdEnd = pcdStart + pcdSize
        // A PlcPcd of n pieces takes 4(n+1) + 8n = 12n + 4 bytes, so its size minus 4 must be a
        // multiple of 12, and at least one piece needs 16 bytes. For example, a size of 28 gives
        // two pieces.
        if (pcdSize < 16 || pcdEnd > clxEnd || ((pcdSize - 4) % 12) != 0) {
            return null
        }
        val pieceCount = (pcdSize - 4) / 12
        val cpStart = pcdStart
        // Descriptors start right after the n+1 character positions. With two pieces, they start
        // 12 bytes into the PlcPcd.
        val pcdBase = cpStart + ((pieceCount + 1) * 4)
        val text = StringBuilder()
        val maxChars = min(limits.maxTextChars, MAX_LEGACY_PREVIEW_CHARS)
        var collectedChars = 0
        var truncated = false
        for (index in 0 until pieceCount) {
            val pieceStartCp = i32(tableBytes, cpStart + index * 4)
            val pieceEndCp = i32(tableBytes, cpStart + (index + 1) * 4)
            val charCount = pieceEndCp - pieceStartCp
            // Pieces of zero or negative length are skipped, not treated as an error.
            if (charCount <= 0) {
                continue
            }
            val pcdOffset = pcdBase + index * 8
            if (pcdOffset + 8 > pcdEnd) {
                return null
            }
            // A set 0x40000000 bit marks 8-bit text stored at half the offset.
            val fcWord = i32(tableBytes, pcdOffset + 2)
            val isUnicode = fcWord and 0x40000000 == 0
            // For example, fcWord 0x40000800 has the compressed bit set, so the text starts at
            // byte 0x800 / 2 = 1,024 with one byte per character. A value without the bit is used
            // as is, with two bytes per character.
            val fileOffset = if (isUnicode) fcWord else (fcWord and 0x3fffffff) / 2
            if (fileOffset < 0 || fileOffset >= documentBytes.size) {
                return null
            }
            val byteLength = charCount * if (isUnicode) 2 else 1
            val end = fileOffset + byteLength
            // Catches Int overflow of the end offset as well as pieces reaching past the stream.
            if (end < fileOffset || end > documentBytes.size) {
                return null
            }
            // The budget spans all pieces. Extraction stops at the first piece that fits only in
            // part, or at the first piece reached with no budget left.
            val remaining = maxChars - collectedChars
            if (remaining <= 0) {
                truncated = true
                break
            }
            val pieceText = documentBytes.copyOfRange(fileOffset, end).let {
                if (isUnicode) {
                    it.toString(StandardCharsets.UTF_16LE)
                } else {
                    decodeLegacyByteText(it)
                }
            }
            val accepted = pieceText.take(remaining)
            text.append(accepted)
            collectedChars += accepted.length
            if (accepted.length < pieceText.length) {
                truncated = true
                break
            }
        }
        // Returning null lets the caller try the next table stream and then the FIB text range.
        if (text.isEmpty()) {
            return null
        }
        return LegacyPreviewText(
            lines = normalizedLegacyWordLines(text.toString(), minimumLineLength = 1),
            truncated = truncated,
            warnings = listOf("Legacy binary Word document uses Fileloom-owned CLX piece-table extraction."),
        )
    }

    /**
     * Finds one fc/lcb pair in the variable-length FIB. It skips the csw count and its 2-byte
     * values, then the cslw count and its 4-byte values, and then reads the cbRgFcLcb count of
     * 8-byte pairs. For example, with csw at offset 32, csw 14 and cslw 22, the pair count sits at
     * 32+2+28+2+88 = 152, so field 33 starts at 154 + 33×8 = 418.
     */
    private fun wordFibFieldRange(bytes: ByteArray, fieldIndex: Int): IntRange? {
        // The 32-byte FibBase is followed by the csw, cslw and cbRgFcLcb counted blocks.
        var offset = WORD_FIB_SHORTS_OFFSET
        if (offset + 2 > bytes.size) return null
        val csw = u16(bytes, offset)
        offset += 2 + csw * 2
        if (offset + 2 > bytes.size) return null
        val cslw = u16(bytes, offset)
        offset += 2 + cslw * 4
        if (offset + 2 > bytes.size) return null
        val cbRgFcLcb = u16(bytes, offset)
        offset += 2
        // Fields past the count this FIB declares are treated as absent.
        if (fieldIndex >= cbRgFcLcb) return null
        val fieldOffset = offset + fieldIndex * 8
        if (fieldOffset + 8 > bytes.size) return null
        val start = i32(bytes, fieldOffset)
        val length = i32(bytes, fieldOffset + 4)
        // A zero length means the field is unused, so null is returned just as for a missing
        // field.
        if (start < 0 || length <= 0) return null
        val endExclusive = start + length
        if (endExclusive < start) return null
        // The range is end-exclusive: start 1,000 with length 20 covers bytes 1,000 to 1,019.
        return start until endExclusive
    }

    /**
     * Reads at most the smaller of the file length and the preview byte cap from the start of the
     * file, and marks the result truncated when the file is longer than what was read.
     */
    private fun extractPreviewText(file: File, limits: OfficeLiteLimits): LegacyPreviewText {
        val maxBytes = min(
            file.length(),
            min(limits.maxXmlPartBytes, MAX_LEGACY_PREVIEW_CHARS).toLong(),
        ).coerceAtLeast(0L).toInt()
        val bytes = file.inputStream().use { input ->
            input.readNBytes(maxBytes)
        }
        return extractPreviewText(
            bytes = bytes,
            limits = limits,
            compound = false,
            truncatedBySize = file.length() > maxBytes,
        )
    }

    /**
     * Scrapes readable text from arbitrary bytes: printableAscii matches over the bytes read one
     * per character, then the same pattern over the bytes decoded as UTF-16LE, each match on its
     * own line. Lines shorter than 2 characters are dropped and duplicates are removed. The result
     * is marked truncated when the input reached the byte cap or the line count reached the line
     * cap.
     */
    private fun extractPreviewText(
        bytes: ByteArray,
        limits: OfficeLiteLimits,
        compound: Boolean,
        truncatedBySize: Boolean = bytes.size >= min(limits.maxXmlPartBytes, MAX_LEGACY_PREVIEW_CHARS),
    ): LegacyPreviewText {
        val raw = buildString {
            appendPrintableAscii(bytes)
            append('\n')
            appendUtf16LeText(bytes)
        }
        val parsedLines = normalizedLegacyLines(raw)
        return LegacyPreviewText(
            lines = parsedLines,
            truncated = truncatedBySize || parsedLines.size >= MAX_LEGACY_PREVIEW_LINES,
            warnings = listOf(
                if (compound) {
                    "Legacy binary Office preview uses Fileloom-owned compound stream text extraction."
                } else {
                    "Legacy binary Office preview uses Fileloom-owned bounded text extraction."
                },
            ),
        )
    }

    /**
     * Shared line cleanup: split on line breaks, then on NUL characters, turn runs matched by
     * horizontalWhitespaceExceptTabs into single spaces and trim, drop lines shorter than the
     * minimum, optionally remove duplicates, and keep at most the line cap. An empty result
     * becomes the fallback paragraph, which isLegacyFallbackOnly detects, so callers can treat it
     * as no text.
     */
    private fun normalizedLegacyLines(rawText: String, minimumLineLength: Int = 2, deduplicate: Boolean = true): List<String> =
        rawText
            .lineSequence()
            .splitOnNul()
            .map { it.collapseHorizontalWhitespace() }
            .atLeastMinimumLength(minimumLineLength)
            .let { lines -> if (deduplicate) lines.distinct() else lines }
            .take(MAX_LEGACY_PREVIEW_LINES)
            .toList()
            .ifEmpty { listOf("Legacy Office document") }

    private fun normalizedLegacyWordLines(rawText: String, minimumLineLength: Int): List<String> {
        // Word control characters are mapped before splitting. Cell marks become U+E000, and a
        // cell mark right after another is the row's end mark, which ends the line; vertical
        // tab, page break and CR become newlines, the non-breaking hyphen becomes '-', the
        // optional hyphen is dropped, and the no-break space becomes a space.
        val stripped = visibleLegacyWordFieldText(rawText)
            .replace("\u0007\u0007", "\u0007\n")
            .replace('\u0007', LEGACY_WORD_TABLE_CELL_SEPARATOR)
            .replace('\u000b', '\n')
            .replace('\u000c', '\n')
            .replace('\u001e', '-')
            .replace("\u001f", "")
            .replace('\u00a0', ' ')
            .replace('\r', '\n')
        // Duplicates are kept so that repeated paragraphs and identical table cells keep their
        // positions in the Word text.
        return normalizedLegacyLines(stripped, minimumLineLength = minimumLineLength, deduplicate = false)
    }

    // Turns raw text from legacy Office binaries into readable lines: picks the best decoding of
    // byte text, scores it, detects mojibake, recognises script ranges, strips field codes and
    // builds Word blocks, printable-ASCII runs and spreadsheet rows.
    private const val LEGACY_FALLBACK_PARAGRAPH = "Legacy Office document"

    /**
     * Maps PowerPoint control characters before the shared cleanup: vertical tab, page break and
     * CR become newlines, 0x1E becomes '-', 0x1F is dropped and the no-break space becomes a
     * space. Duplicates are kept, and lines shorter than 2 characters are dropped unless the
     * caller passes 1.
     */
    private fun normalizedLegacyPowerPointLines(
        rawText: String,
        minimumLineLength: Int = 2,
    ): List<String> =
        normalizedLegacyLines(
            rawText =
                rawText
                    .replace('\u000B', '\n')
                    .replace('\u000C', '\n')
                    .replace('\u001E', '\u002D')
                    .replace("\u001F", "").replace('\u00A0', ' ')
                    .replace('\r', '\n'),
            minimumLineLength = minimumLineLength,
            deduplicate = false,
        )

    /**
     * Decodes a raw Word text range both as UTF-16LE and as single-byte text. The byte decoding
     * wins when UTF-16 yields only the fallback paragraph, or when the bytes look single-byte and
     * the byte lines hold readable letters. Otherwise the UTF-16 lines are used.
     */
    private fun legacyWordTextRangeLines(bytes: ByteArray): List<String> {
        val utf16Lines = normalizedLegacyWordLines(String(bytes, StandardCharsets.UTF_16LE), minimumLineLength = 1)
        val byteLines = normalizedLegacyWordLines(decodeLegacyByteText(bytes), minimumLineLength = 1)
        if (utf16Lines.isLegacyFallbackOnly()) return byteLines
        if (!byteLines.isLegacyFallbackOnly() &&
            bytes.looksLikeSingleByteLegacyText() &&
            byteLines.hasReadableDecodedText()
        ) {
            return byteLines
        }
        return utf16Lines
    }

    /**
     * UTF-16 Latin text has a zero in most odd-position bytes. The bytes are judged single-byte
     * when fewer than a quarter of odd slots are zero. For example, 10 bytes have 5 odd slots, so
     * one zero passes (4 < 5) and two zeros fail (8 ≥ 5). A one-byte array has no odd slots and
     * passes.
     */
    private fun ByteArray.looksLikeSingleByteLegacyText(): Boolean {
        if (isEmpty()) return false
        val oddZeroBytes =
            indices.count { index ->
                index % 2 == 1 && this[index] == 0.toByte()
            }
        val oddSlots = size / 2
        return oddSlots == 0 || oddZeroBytes * 4 < oddSlots
    }

    /**
     * True when some line holds at least two ASCII letters, Hangul, kana, CJK ideographs or
     * Cyrillic characters, counted together.
     */
    private fun List<String>.hasReadableDecodedText(): Boolean =
        any { line ->
            line.count { char ->
                char in 'A'..'Z' ||
                    char in 'a'..'z' ||
                    char.isLegacyStrongDecodedText() ||
                    char.isLegacyCyrillicText()
            } >= 2
        }

    /**
     * Decodes with legacyCompressedTextCharset and keeps the result unless it looks like mojibake.
     * In that case every candidate after the first in legacyByteTextCharsets is tried, and the
     * best-scoring decoding replaces the default only when it scores more than 6 points higher.
     */
    private fun decodeLegacyByteText(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        val defaultText = String(bytes, legacyCompressedTextCharset)
        if (!defaultText.looksLikeLegacyMojibake()) return defaultText
        val defaultScore = scoreLegacyDecodedText(defaultText)
        val best =
            legacyByteTextCharsets
                .asSequence()
                .drop(1)
                .map { charset -> String(bytes, charset) }
                .maxByOrNull { text -> scoreLegacyDecodedText(text) }
                ?: return defaultText
        // For example, a default score of 50 keeps the default against a best score of 56, while a
        // best score of 57 replaces it.
        return if (scoreLegacyDecodedText(best) > defaultScore + 6) best else defaultText
    }

    /**
     * Sums a per-character score: replacement characters, NULs and C1 controls count against a
     * decoding, while Hangul, kana, CJK and Cyrillic score more than Latin letters and digits. For
     * example, "AB" scores 6 and two U+FFFD characters score -80.
     */
    private fun scoreLegacyDecodedText(text: String): Int =
        text.sumOf { char ->
            when {
                char == '\uFFFD' -> -40
                char == '\u0000' -> -8
                char in '\u0080'..'\u009F' -> -12
                char.isLegacyHangulText() -> 14
                char.isLegacyKanaText() -> 10
                char.isLegacyCjkIdeographText() -> 6
                char.isLegacyCyrillicText() -> 7
                char.isLetterOrDigit() -> 3
                char.isWhitespace() -> 1
                char in ' '..'~' -> 1
                else -> 0
            }
        }

    /**
     * Counts replacement characters and characters from U+0080 to U+00FF. Two or more of them, or
     * at least a third of the string, means mojibake. For example, "café" has one of 4 characters
     * (3 < 4) and passes, while "aé" has one of 2 (3 ≥ 2) and is flagged. An empty string is never
     * flagged.
     */
    private fun String.looksLikeLegacyMojibake(): Boolean {
        val suspicious =
            count { char ->
                char == '\uFFFD' ||
                    char in '\u0080'..'\u00A0' ||
                    char in '\u00A0'..'\u00FF'
            }
        return suspicious >= 2 || suspicious * 3 >= length.coerceAtLeast(1)
    }

    private fun Char.isLegacyStrongDecodedText(): Boolean =
        isLegacyHangulText() || isLegacyKanaText() || isLegacyCjkIdeographText()

    private fun Char.isLegacyHangulText(): Boolean =
        this in '\uAC00'..'\uD7AF' ||
            this in '\u1100'..'\u11FF' ||
            this in '\u3130'..'\u318F'

    private fun Char.isLegacyKanaText(): Boolean =
        this in '\u3040'..'\u30FF' ||
            this in '\uFF66'..'\uFF9D'

    private fun Char.isLegacyCjkIdeographText(): Boolean = this in '\u3400'..'\u9FFF'

    private fun Char.isLegacyCyrillicText(): Boolean = this in '\u0400'..'\u052F'

    /**
     * True only for the single fallback paragraph that normalizedLegacyLines returns when it finds
     * no text.
     */
    private fun List<String>.isLegacyFallbackOnly(): Boolean = size == 1 && first() == LEGACY_FALLBACK_PARAGRAPH

    // Word field markers: 0x13 opens a field, 0x14 starts its result, 0x15 closes it.
    // Only text outside fields or inside field results is kept.
    private fun visibleLegacyWordFieldText(rawText: String): String {
        val builder = StringBuilder(rawText.length)
        val fieldResultStack = ArrayList<Boolean>()
        for (char in rawText) {
            when (char) {
                '\u0013' -> fieldResultStack.add(false)
                '\u0014' -> if (fieldResultStack.isNotEmpty()) fieldResultStack[fieldResultStack.lastIndex] = true
                '\u0015' -> if (fieldResultStack.isNotEmpty()) fieldResultStack.removeAt(fieldResultStack.lastIndex)
                else ->
                    if (fieldResultStack.isEmpty() || fieldResultStack.all { it }) {
                        builder.append(char)
                    }
            }
        }
        return builder.toString()
    }

    /**
     * Groups consecutive lines holding the cell separator into one table, one row per line. Any
     * other line closes the open table and becomes a paragraph. Cells are trimmed and empty cells
     * dropped, so a line with only separators adds no row.
     */
    private fun List<String>.toLegacyWordBlocks(): List<DocxBlock> {
        val blocks = ArrayList<DocxBlock>()
        val tableRows = ArrayList<DocxTableRow>()

        fun flushTable() {
            if (tableRows.isEmpty()) return
            blocks += DocxTable(tableRows.toList())
            tableRows.clear()
        }

        forEach { line ->
            // Lines holding U+E000 are table rows whose cells are separated by that marker.
            if (line.contains(LEGACY_WORD_TABLE_CELL_SEPARATOR)) {
                val row =
                    line
                        .split(LEGACY_WORD_TABLE_CELL_SEPARATOR)
                        .map { cell -> cell.trim() }
                        .filter { cell -> cell.isNotEmpty() }
                        .map { cell ->
                            DocxTableCell(
                                listOf(DocxParagraph(listOf(DocxTextRun(cell)))),
                            )
                        }
                if (row.isNotEmpty()) {
                    tableRows += DocxTableRow(row)
                }
            } else {
                flushTable()
                blocks += DocxParagraph(listOf(DocxTextRun(line)))
            }
        }
        // Closes a table that runs to the end of the text, which no following paragraph would
        // otherwise close.
        flushTable()
        return blocks
    }

    private fun StringBuilder.appendPrintableAscii(bytes: ByteArray) {
        // ISO-8859-1 maps each byte to exactly one character, so the pattern runs over the raw
        // bytes one to one.
        val text = String(bytes, StandardCharsets.ISO_8859_1)
        printableAscii.findAll(text).forEach { match ->
            append(match.value).append('\n')
        }
    }

    private fun StringBuilder.appendUtf16LeText(bytes: ByteArray) {
        // Inputs under 4 bytes are skipped. An odd final byte is cut off so the UTF-16LE decoding
        // does not end on half a character.
        if (bytes.size < 4) return
        val trimmed = bytes.copyOf(bytes.size - (bytes.size % 2))
        val text = String(trimmed, StandardCharsets.UTF_16LE)
        printableAscii.findAll(text).forEach { match ->
            append(match.value).append('\n')
        }
    }

    /**
     * Splits on tabs when the line has any, otherwise on commas, then trims and drops empty parts.
     * For example, "a,,b" gives ["a","b"], and a line whose parts are all empty, such as ", ,", is
     * kept whole as one cell.
     */
    private fun splitSpreadsheetLine(line: String): List<String> {
        val parts =
            when {
                line.contains('\t') -> line.split('\t')
                line.contains(',') -> line.split(',')
                else -> listOf(line)
            }
        return parts
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .ifEmpty { listOf(line) }
    }

    /**
     * Makes one pass over the workbook stream's BIFF records, each with a u16 id and a u16 length.
     * It gathers shared strings, sheet entries, number formats, fonts, XF styles, palette, code
     * page, date mode and drawing-group data, and then builds sheets from them. Sheet names and
     * formats are decoded after the pass, so a code page record appearing anywhere in the stream
     * applies to all of them.
     */
    private fun parseBiffWorkbookSheets(
        bytes: ByteArray,
        limits: OfficeLiteLimits,
    ): List<XlsxSheet> {
        val sstPayloads = mutableListOf<ByteArray>()
        val boundSheetPayloads = mutableListOf<ByteArray>()
        val formatPayloads = mutableListOf<ByteArray>()
        val drawingGroupPayloads = mutableListOf<ByteArray>()
        val fontStyles = mutableListOf<BiffFontStyle>()
        val xfStyles = mutableListOf<BiffXfStyle>()
        val paletteColors = mutableMapOf<Int, String>()
        var byteStringCharset = legacyCompressedTextCharset
        var dateMode1904 = false
        var offset = 0
        // True only while records directly after the first shared-string record are CONTINUE
        // records, so later CONTINUE records belonging to other records are not appended.
        var collectingSst = false
        while (offset + 4 <= bytes.size) {
            val recordId = u16(bytes, offset)
            val recordLength = u16(bytes, offset + 2)
            val payloadStart = offset + 4
            val payloadEnd = payloadStart + recordLength
            // A record running past the stream ends the pass. Everything gathered before it is
            // still used.
            if (payloadEnd > bytes.size) break

            // Drawing group data may continue across following records.
            if (recordId == BIFF_RECORD_MSODRAWINGGROUP) {
                collectingSst = false
                // The returned offset skips the drawing record's CONTINUE records, so the switch
                // below never sees them.
                val drawingPayloads = collectBiffContinuedPayloads(bytes, payloadStart, payloadEnd, bytes.size)
                drawingGroupPayloads += drawingPayloads.payloads
                offset = drawingPayloads.nextOffset
                continue
            }

            when (recordId) {
                0x00FC -> {
                    // Only the first shared-string record is kept, with its continuations.
                    if (sstPayloads.isEmpty()) {
                        sstPayloads += bytes.copyOfRange(payloadStart, payloadEnd)
                        collectingSst = true
                    }
                }

                // CONTINUE records not following the shared-string record, nor handled elsewhere,
                // are skipped here.
                BIFF_RECORD_CONTINUE -> {
                    if (collectingSst) {
                        sstPayloads += bytes.copyOfRange(payloadStart, payloadEnd)
                    }
                }

                0x0085 -> {
                    collectingSst = false
                    // Sheet entries are decoded after the pass, when the final code page is known.
                    boundSheetPayloads += bytes.copyOfRange(payloadStart, payloadEnd)
                }

                0x0022 -> {
                    collectingSst = false
                    parseBiffDateMode1904(bytes, payloadStart, payloadEnd)?.let { dateMode1904 = it }
                }

                0x0031 -> {
                    collectingSst = false
                    parseBiffFontStyle(bytes, payloadStart, payloadEnd)?.let { fontStyles += it }
                }

                0x0042 -> {
                    collectingSst = false
                    // An unrecognized code page returns null and leaves the previous charset in
                    // place.
                    parseBiffCodePageCharset(bytes, payloadStart, payloadEnd)?.let { byteStringCharset = it }
                }

                0x0092 -> {
                    collectingSst = false
                    // Later palette records overwrite earlier entries with the same index.
                    paletteColors.putAll(parseBiffPaletteColors(bytes, payloadStart, payloadEnd))
                }

                0x00E0 -> {
                    collectingSst = false
                    parseBiffXfStyle(bytes, payloadStart, payloadEnd)?.let { xfStyles += it }
                }

                0x041E -> {
                    collectingSst = false
                    formatPayloads += bytes.copyOfRange(payloadStart, payloadEnd)
                }

                else -> {
                    collectingSst = false
                }
            }
            offset = payloadEnd
        }

        // Entries that fail to parse are dropped without affecting the others.
        val sheetRefs = boundSheetPayloads.mapNotNull { payload ->
            parseBoundSheet(payload, 0, payload.size, byteStringCharset)
        }
        val customFormats = mutableMapOf<Int, String>()
        // A later format with the same index replaces an earlier one.
        formatPayloads.forEach { payload ->
            parseBiffFormat(payload, 0, payload.size, byteStringCharset)?.let { (index, format) ->
                customFormats[index] = format
            }
        }
        val sharedStrings = parseBiffSst(sstPayloads, byteStringCharset, limits)
        val styles = BiffWorkbookStyles(
            customFormats,
            fontStyles,
            xfStyles,
            paletteColors,
        )
        val workbookImages = parseBiffDrawingGroupImages(drawingGroupPayloads, limits)
        // Sheet entries hold absolute stream offsets. Each sheet is read from its own offset to
        // the next entry's offset, hidden or not, or to the end of the stream. Only the first
        // MAX_BIFF_SHEETS entries by offset are kept before hidden and non-worksheet entries are
        // filtered out.
        if (sheetRefs.isNotEmpty()) {
            val visibleSheetRefs = sheetRefs
                .filter { it.offset in bytes.indices }
                .sortedBy { it.offset }
                .take(MAX_BIFF_SHEETS)
                .filter { it.isWorksheet && !it.hidden }
            return visibleSheetRefs.mapIndexed { index, sheetRef ->
                val sortedRefs = sheetRefs
                    .filter { it.offset in bytes.indices }
                    .sortedBy { it.offset }
                    .take(MAX_BIFF_SHEETS)
                // The position in the full sorted list, not among visible sheets, so the next
                // offset can belong to a hidden sheet or a chart sheet.
                val sheetIndex = sortedRefs.indexOf(sheetRef)
                val nextOffset = sortedRefs.getOrNull(sheetIndex + 1)?.offset ?: bytes.size
                val preview = parseBiffWorksheetPreview(
                    bytes,
                    sheetRef.offset,
                    nextOffset.coerceAtMost(bytes.size),
                    sharedStrings,
                    styles,
                    byteStringCharset,
                    dateMode1904,
                    workbookImages,
                    limits,
                )
                XlsxSheet(
                    sheetRef.name.ifBlank { "Sheet${index + 1}" },
                    preview.rows,
                    preview.columnWidths,
                    preview.columnStyles,
                    preview.mergedRanges,
                    preview.images,
                    preview.shapes,
                    preview.dimension,
                    preview.defaultColumnWidthChars,
                    preview.defaultRowHeightPoints,
                    preview.truncated,
                )
            }
        }

        // Without any sheet entries, the whole stream is read as one worksheet, and the result is
        // kept only if it found cells, images or shapes.
        val fallback = parseBiffWorksheetPreview(
            bytes,
            0,
            bytes.size,
            sharedStrings,
            styles,
            byteStringCharset,
            dateMode1904,
            workbookImages,
            limits,
        )
        return if (fallback.rows.isNotEmpty() || fallback.images.isNotEmpty() || fallback.shapes.isNotEmpty()) {
            listOf(
                XlsxSheet(
                    "Sheet1",
                    fallback.rows,
                    fallback.columnWidths,
                    fallback.columnStyles,
                    fallback.mergedRanges,
                    fallback.images,
                    fallback.shapes,
                    fallback.dimension,
                    fallback.defaultColumnWidthChars,
                    fallback.defaultRowHeightPoints,
                    fallback.truncated,
                )
            )
        } else {
            // An empty list makes parseWorkbook fall back to the text scrape.
            emptyList()
        }
    }

    /**
     * Layout: an i32 stream offset of the sheet, then a visibility byte, a type byte, the name
     * length in characters, an option byte and the name. The name is UTF-16LE when option bit 0 is
     * set and uses the workbook charset otherwise. For example, a 5-character UTF-16 name takes 10
     * bytes. A sheet is hidden when either low visibility bit is set and counts as a worksheet
     * only for type 0.
     */
    private fun parseBoundSheet(
        bytes: ByteArray,
        start: Int,
        end: Int,
        byteStringCharset: Charset,
    ): BiffSheetRef? {
        if (start + 8 > end) return null
        val sheetOffset = i32(bytes, start)
        val visibilityFlags = bytes[start + 4].toInt() and 0xFF
        val sheetType = bytes[start + 5].toInt() and 0xFF
        val nameLength = bytes[start + 6].toInt() and 0xFF
        val optionFlags = bytes[start + 7].toInt() and 0xFF
        val isUtf16 = (optionFlags and 0x01) != 0
        val nameStart = start + 8
        val nameByteLength = nameLength * if (isUtf16) 2 else 1
        if (nameStart + nameByteLength > end) return null
        val name = if (isUtf16) {
            bytes.copyOfRange(nameStart, nameStart + nameByteLength).toString(Charsets.UTF_16LE)
        } else {
            bytes.copyOfRange(nameStart, nameStart + nameByteLength).toString(byteStringCharset)
        }
        return BiffSheetRef(
            name = name,
            offset = sheetOffset,
            hidden = (visibilityFlags and 0x03) != 0,
            isWorksheet = sheetType == 0x00,
        )
    }

    private fun parseBiffFormat(
        bytes: ByteArray,
        start: Int,
        end: Int,
        byteStringCharset: Charset,
    ): Pair<Int, String>? {
        // Needs the u16 format index plus the 3-byte string header before the string can be read.
        if (start + 5 > end) return null
        val formatIndex = u16(bytes, start)
        val format = parseBiffString(bytes, start + 2, end, byteStringCharset)?.text ?: return null
        return formatIndex to format
    }

    /**
     * Reads the font index and the format index. Byte 6 holds the horizontal alignment in bits 0
     * to 2, wrap in bit 3 and the vertical alignment in bits 4 to 6. For example, 0x2A gives
     * CENTER, wrap on and BOTTOM. Borders and fill are read only when the record is long enough,
     * and shorter records keep the defaults.
     */
    private fun parseBiffXfStyle(bytes: ByteArray, start: Int, end: Int): BiffXfStyle? {
        if (start + 4 > end) return null
        val additionalOptions = if (start + 7 <= end) bytes[start + 6].toInt() and 0xFF else 0
        return BiffXfStyle(
            u16(bytes, start),
            u16(bytes, start + 2),
            biffHorizontalAlignment(additionalOptions and 0x07),
            biffVerticalAlignment(additionalOptions ushr 4 and 0x07),
            if (start + 20 <= end) {
                biffXfFillForegroundIndex(
                    additionalPaletteOptions = i32(bytes, start + 14),
                    fillPaletteOptions = u16(bytes, start + 18),
                )
            } else {
                null
            },
            (additionalOptions and 0x08) != 0,
            if (start + 18 <= end) {
                parseBiffXfBorders(
                    borderLineOptions = i32(bytes, start + 10),
                    borderPaletteOptions = i32(bytes, start + 14),
                )
            } else {
                BiffCellBorderIndexes()
            },
        )
    }

    /**
     * The four style nibbles of the line word are left, right, top and bottom. Left and right
     * colors are the 7-bit fields at bits 16 and 23 of the line word, and top and bottom colors
     * come from bits 0 and 7 of the palette word. A side whose style nibble is 0 has no border.
     */
    private fun parseBiffXfBorders(
        borderLineOptions: Int,
        borderPaletteOptions: Int,
    ): BiffCellBorderIndexes {
        return BiffCellBorderIndexes(
            biffBorderColorIndex(borderLineOptions and 0x0F, borderLineOptions ushr 16 and 0x7F),
            biffBorderColorIndex(borderLineOptions ushr 4 and 0x0F, borderLineOptions ushr 23 and 0x7F),
            biffBorderColorIndex(borderLineOptions ushr 8 and 0x0F, borderPaletteOptions and 0x7F),
            biffBorderColorIndex(borderLineOptions ushr 12 and 0x0F, borderPaletteOptions ushr 7 and 0x7F),
        )
    }

    private fun biffBorderColorIndex(style: Int, colorIndex: Int): Int? {
        return if (style > 0) colorIndex else null
    }

    /**
     * Values 2 and 6 both map to CENTER, and any value not listed falls back to GENERAL.
     */
    private fun biffHorizontalAlignment(value: Int): XlsxAlignment {
        return when (value) {
            1 -> XlsxAlignment.START
            2, 6 -> XlsxAlignment.CENTER
            3 -> XlsxAlignment.END
            else -> XlsxAlignment.GENERAL
        }
    }

    /**
     * Value 0 is TOP, values 1, 3 and 4 are CENTER, and every other value is BOTTOM.
     */
    private fun biffVerticalAlignment(value: Int): XlsxVerticalAlignment {
        return when (value) {
            0 -> XlsxVerticalAlignment.TOP
            1, 3, 4 -> XlsxVerticalAlignment.CENTER
            else -> XlsxVerticalAlignment.BOTTOM
        }
    }

    /**
     * Height is stored in twips, 20 to the point, so 200 becomes 10.0 and 0 means no size. A
     * weight of 600 or more counts as bold, and option bit 0x02 marks italic.
     */
    private fun parseBiffFontStyle(bytes: ByteArray, start: Int, end: Int): BiffFontStyle? {
        if (start + 8 > end) return null
        val heightTwips = u16(bytes, start)
        val optionFlags = u16(bytes, start + 2)
        val colorIndex = u16(bytes, start + 4)
        val weight = u16(bytes, start + 6)
        return BiffFontStyle(
            weight >= 600,
            (optionFlags and 0x02) != 0,
            heightTwips.takeIf { it > 0 }?.let { it / 20f },
            colorIndex,
        )
    }

    private fun parseBiffDateMode1904(bytes: ByteArray, start: Int, end: Int): Boolean? {
        if (start + 2 > end) return null
        // Any non-zero value switches date serials to the 1904 system.
        return u16(bytes, start) != 0
    }

    private fun parseBiffCodePageCharset(bytes: ByteArray, start: Int, end: Int): Charset? {
        if (start + 2 > end) return null
        return biffCodePageCharset(u16(bytes, start))
    }

    /**
     * Maps a code page to the first candidate charset name the JVM supports. Lookup failures are
     * caught, and an unknown code page or no available candidate gives null.
     */
    private fun biffCodePageCharset(codePage: Int): Charset? {
        val candidates = when (codePage) {
            874 -> listOf("windows-874")
            in 1250..1258 -> listOf("windows-$codePage")
            932 -> listOf("windows-31j", "Shift_JIS")
            936 -> listOf("GBK", "windows-936")
            949 -> listOf("x-windows-949", "windows-949")
            950 -> listOf("Big5", "windows-950")
            10000 -> listOf("x-MacRoman", "MacRoman")
            else -> emptyList()
        }
        return candidates.firstNotNullOfOrNull { name -> runCatching { Charset.forName(name) }.getOrNull() }
    }

    /**
     * The payload holds a u16 count followed by 4-byte entries of red, green, blue and one unused
     * byte. The count is capped to the entries the payload actually holds. The first entry is
     * stored under color index 8, so bytes FF 80 00 in entry 0 become index 8 → "FF8000".
     */
    private fun parseBiffPaletteColors(
        bytes: ByteArray,
        start: Int,
        end: Int,
    ): Map<Int, String> {
        if (start + 2 > end) return emptyMap()
        val count = u16(bytes, start)
        val maxRecords = (end - start - 2) / 4
        val recordCount = count.coerceAtMost(maxRecords)
        if (recordCount <= 0) return emptyMap()
        val colors = mutableMapOf<Int, String>()
        // Custom palette entries start at color index 8.
        for (index in 0 until recordCount) {
            val cursor = start + 2 + index * 4
            val red = bytes[cursor].toInt() and 0xFF
            val green = bytes[cursor + 1].toInt() and 0xFF
            val blue = bytes[cursor + 2].toInt() and 0xFF
            colors[8 + index] = "%02X%02X%02X".format(Locale.US, red, green, blue)
        }
        return colors
    }


    // Returns the foreground palette index of an XF fill, or null when the fill pattern is empty.
    private fun biffXfFillForegroundIndex(
        additionalPaletteOptions: Int,
        fillPaletteOptions: Int,
    ): Int? {
        // The fill pattern is the top 6 bits of the palette word. For example, 0x04000000 gives
        // pattern 1, and the foreground index then comes from the low 7 bits of the fill word.
        val fillPattern = (additionalPaletteOptions ushr 26) and 0x3F
        if (fillPattern == 0) {
            return null
        }
        return fillPaletteOptions and 0x7F
    }

    // Maps a BIFF indexed palette entry to its RGB hex string.
    private fun biffIndexedColorRgb(index: Int): String? =
        when (index) {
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

    /**
     * Walks the BIFF records of one worksheet between [start] and [end] and builds a preview of its
     * rows, cells, column and row layout, merged ranges and drawings.
     */
    private fun parseBiffWorksheetPreview(
        bytes: ByteArray,
        start: Int,
        end: Int,
        sharedStrings: List<String>,
        styles: BiffWorkbookStyles,
        byteStringCharset: Charset,
        dateMode1904: Boolean,
        workbookImages: List<BiffImagePart>,
        limits: OfficeLiteLimits,
    ): BiffWorksheetPreview {
        // Cells are keyed by 0-based (row, column). A later record for the same position replaces
        // the earlier one, and the map keeps first-insertion order.
        val cells = LinkedHashMap<Pair<Int, Int>, BiffCellPreview>()
        val rowHeights = LinkedHashMap<Int, Float>()
        val rowStyles = LinkedHashMap<Int, XlsxCellFormat>()
        val hiddenRows = LinkedHashSet<Int>()
        val hiddenColumns = LinkedHashSet<Int>()
        val columnWidths = LinkedHashMap<Int, Double>()
        val columnStyles = LinkedHashMap<Int, XlsxCellFormat>()
        val mergedRanges = ArrayList<XlsxRange>()
        val drawingPayloads = ArrayList<ByteArray>()
        var dimension: XlsxRange? = null
        // Cell position and XF index of a formula whose string result follows in a STRING record.
        var pendingFormulaStringCell: Pair<Pair<Int, Int>, Int>? = null
        var defaultColumnWidth: Double? = null
        var defaultRowHeightPoints: Float? = null
        var offset = start
        // The cell limit is checked before each record and again inside multi-cell records.
        // Reaching it ends the scan.
        recordLoop@ while (offset + 4 <= end && cells.size < limits.maxSheetCells) {
            val recordId = u16(bytes, offset)
            val size = u16(bytes, offset + 2)
            val payloadStart = offset + 4
            val payloadEnd = payloadStart + size
            if (payloadEnd > end) {
                break
            }
            // Records read with CONTINUE data move nextOffset past those continuations.
            var nextOffset = payloadEnd
            when (recordId) {
                // INTEGER (BIFF2)
                2 -> {
                    // Every record except FORMULA and STRING clears the pending formula, so a
                    // STRING record fills only the formula right before it.
                    pendingFormulaStringCell = null
                    if (size >= 8) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val xfIndex = u16(bytes, payloadStart + 4)
                        // The u16 is read as a signed 16-bit value, so 0xFFFF becomes -1.0.
                        val number = u16(bytes, payloadStart + 6).toShort().toDouble()
                        cells[row to column] = styles.previewCell(
                            formatLegacyNumber(number, styles.formatCodeForXf(xfIndex), dateMode1904),
                            xfIndex,
                            true,
                        )
                    }
                }
                // NUMBER
                3, 515 -> {
                    pendingFormulaStringCell = null
                    if (size >= 14) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val xfIndex = u16(bytes, payloadStart + 4)
                        // The 8 bytes after the XF index are the raw bits of an IEEE double.
                        val number = Double.fromBits(i64(bytes, payloadStart + 6))
                        cells[row to column] = styles.previewCell(
                            formatLegacyNumber(number, styles.formatCodeForXf(xfIndex), dateMode1904),
                            xfIndex,
                            true,
                        )
                    }
                }
                // LABEL (BIFF2)
                4 -> {
                    pendingFormulaStringCell = null
                    if (size >= 7) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        // BIFF2 labels start 6 bytes into the payload. The cell gets no style, and
                        // blank text is skipped.
                        val text = parseBiff2Label(bytes, payloadStart + 6, payloadEnd, byteStringCharset)
                        if (!text.isNullOrBlank()) {
                            cells[row to column] = BiffCellPreview(text)
                        }
                    }
                }
                // BOOLERR
                5, 517 -> {
                    pendingFormulaStringCell = null
                    if (size >= 8) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val xfIndex = u16(bytes, payloadStart + 4)
                        val valueOffset = payloadStart + 6
                        // Two layouts are accepted. With at least 3 bytes after the header, the
                        // value is a u16 and the error flag follows it. Otherwise both the value
                        // and the flag are single bytes. For example, an 8-byte record has the
                        // value at byte 6 and the flag at byte 7.
                        val valueSize = payloadEnd - valueOffset
                        val value = if (valueSize >= 3) {
                            u16(bytes, valueOffset)
                        } else {
                            bytes[valueOffset].toInt() and 0xff
                        }
                        val flagOffset = if (valueSize >= 3) valueOffset + 2 else valueOffset + 1
                        // A missing flag byte means a boolean, not an error.
                        val isError = flagOffset < payloadEnd && bytes[flagOffset].toInt() != 0
                        cells[row to column] = styles.previewCell(formatLegacyBoolErr(value, isError), xfIndex)
                    }
                }
                // FORMULA
                6 -> {
                    if (size >= 20) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val resultOffset = payloadStart + 6
                        // Non-number results are marked inside the 8-byte result field. A string
                        // result waits for the next STRING record, types 1 and 2 become a boolean
                        // or an error, and type 3 becomes an empty cell only when its XF has a
                        // fill or a border.
                        if (bytes.isBiffFormulaSpecialResult(resultOffset)) {
                            val xfIndex = u16(bytes, payloadStart + 4)
                            when (bytes.biffFormulaSpecialResultType(resultOffset)) {
                                // String result: the text arrives in the following STRING record.
                                0 -> pendingFormulaStringCell = (row to column) to xfIndex
                                1 -> {
                                    pendingFormulaStringCell = null
                                    val value = bytes.biffFormulaSpecialResultValue(resultOffset)
                                    cells[row to column] = styles.previewCell(formatLegacyBoolErr(value, false), xfIndex)
                                }
                                2 -> {
                                    pendingFormulaStringCell = null
                                    val value = bytes.biffFormulaSpecialResultValue(resultOffset)
                                    cells[row to column] = styles.previewCell(formatLegacyBoolErr(value, true), xfIndex)
                                }
                                3 -> {
                                    pendingFormulaStringCell = null
                                    if (styles.hasVisibleFormattingForXf(xfIndex)) {
                                        cells[row to column] = styles.previewCell("", xfIndex)
                                    }
                                }
                                else -> pendingFormulaStringCell = null
                            }
                        } else {
                            pendingFormulaStringCell = null
                            val xfIndex = u16(bytes, payloadStart + 4)
                            // Ordinary formula results are stored as a double at the same place as
                            // a NUMBER record's value.
                            val number = Double.fromBits(i64(bytes, resultOffset))
                            cells[row to column] = styles.previewCell(
                                formatLegacyNumber(number, styles.formatCodeForXf(xfIndex), dateMode1904),
                                xfIndex,
                                true,
                            )
                        }
                    }
                }
                // EOF
                10 -> break@recordLoop
                // DEFCOLWIDTH
                85 -> {
                    pendingFormulaStringCell = null
                    defaultColumnWidth = parseBiffDefaultColumnWidth(bytes, payloadStart, payloadEnd)
                }
                // COLINFO
                125 -> {
                    pendingFormulaStringCell = null
                    // Hidden columns, widths and column styles all come from the same COLINFO
                    // record.
                    val range = parseBiffHiddenColumns(bytes, payloadStart, payloadEnd)
                    if (range != null) {
                        hiddenColumns.addAll(range)
                    }
                    columnWidths.putAll(parseBiffColumnWidths(bytes, payloadStart, payloadEnd))
                    columnStyles.putAll(parseBiffColumnStyles(bytes, payloadStart, payloadEnd, styles))
                }
                // MULRK
                189 -> {
                    pendingFormulaStringCell = null
                    // Layout: row, first column, 6-byte (XF, RK) entries, then the last column as
                    // a trailing u16. The count is the smaller of what the bytes hold and the
                    // column span. For example, an 18-byte record holds (18 - 6) / 6 = 2 entries,
                    // and first column 3 with last column 4 agrees.
                    if (size >= 12) {
                        val row = u16(bytes, payloadStart)
                        val firstColumn = u16(bytes, payloadStart + 2)
                        val lastColumn = u16(bytes, payloadEnd - 2)
                        val availableRecords = (payloadEnd - payloadStart - 6) / 6
                        val expectedRecords = lastColumn - firstColumn + 1
                        val recordCount = minOf(availableRecords, expectedRecords.coerceAtLeast(0))
                        var index = 0
                        while (index < recordCount && cells.size < limits.maxSheetCells) {
                            val rkOffset = payloadStart + 4 + index * 6
                            val column = firstColumn + index
                            val xfIndex = u16(bytes, rkOffset)
                            val number = decodeBiffRk(i32(bytes, rkOffset + 2))
                            cells[row to column] = styles.previewCell(
                                formatLegacyNumber(number, styles.formatCodeForXf(xfIndex), dateMode1904),
                                xfIndex,
                                true,
                            )
                            index++
                        }
                    }
                }
                // MULBLANK
                190 -> {
                    pendingFormulaStringCell = null
                    // Layout: row, first column, 2-byte XF entries, then the last column as a
                    // trailing u16. Each blank cell gets an empty text with its XF so fill and
                    // borders can still show.
                    if (size >= 6) {
                        val row = u16(bytes, payloadStart)
                        val firstColumn = u16(bytes, payloadStart + 2)
                        val lastColumn = u16(bytes, payloadEnd - 2)
                        if (lastColumn >= firstColumn) {
                            val cellCount = lastColumn - firstColumn + 1
                            for (index in 0 until cellCount) {
                                val xfOffset = payloadStart + 4 + index * 2
                                // Keeps reads off the trailing last-column field and stops at the
                                // cell limit.
                                if (xfOffset + 2 <= payloadEnd - 2 && cells.size < limits.maxSheetCells) {
                                    val column = firstColumn + index
                                    val xfIndex = u16(bytes, xfOffset)
                                    cells[row to column] = styles.previewCell("", xfIndex)
                                }
                            }
                        }
                    }
                }
                // RSTRING
                214 -> {
                    pendingFormulaStringCell = null
                    if (size >= 8) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val xfIndex = u16(bytes, payloadStart + 4)
                        // The text may continue in CONTINUE records. The unicode string layout is
                        // tried first, and a byte-only layout is used when it fails.
                        val continued = collectBiffContinuedPayloads(bytes, payloadStart + 6, payloadEnd, end)
                        nextOffset = continued.nextOffset
                        val text = parseBiffLabelString(continued.payloads, byteStringCharset)
                        // Empty text is stored only when the XF has a fill or a border.
                        if (text != null && (text.isNotEmpty() || styles.hasVisibleFormattingForXf(xfIndex))) {
                            cells[row to column] = styles.previewCell(text, xfIndex)
                        }
                    }
                }
                // MERGEDCELLS
                229 -> {
                    pendingFormulaStringCell = null
                    mergedRanges.addAll(parseBiffMergedRanges(bytes, payloadStart, payloadEnd))
                }
                // MSODRAWING
                BIFF_RECORD_MSODRAWING -> {
                    pendingFormulaStringCell = null
                    // Worksheet drawing data is collected with its continuations and read after
                    // the record loop.
                    val continued = collectBiffContinuedPayloads(bytes, payloadStart, payloadEnd, end)
                    drawingPayloads.addAll(continued.payloads)
                    nextOffset = continued.nextOffset
                }
                // LABELSST
                253 -> {
                    pendingFormulaStringCell = null
                    if (size >= 10) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val xfIndex = u16(bytes, payloadStart + 4)
                        val sstIndex = i32(bytes, payloadStart + 6)
                        // A shared-string index outside the list, for example past a read error in
                        // the shared strings, leaves the cell out.
                        val text = sharedStrings.getOrNull(sstIndex)
                        if (text != null && (text.isNotEmpty() || styles.hasVisibleFormattingForXf(xfIndex))) {
                            cells[row to column] = styles.previewCell(text, xfIndex)
                        }
                    }
                }
                // DIMENSIONS
                512 -> {
                    pendingFormulaStringCell = null
                    dimension = parseBiffDimension(bytes, payloadStart, payloadEnd)
                }
                // BLANK
                513 -> {
                    pendingFormulaStringCell = null
                    if (size >= 6) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val xfIndex = u16(bytes, payloadStart + 4)
                        cells[row to column] = styles.previewCell("", xfIndex)
                    }
                }
                // LABEL
                516 -> {
                    pendingFormulaStringCell = null
                    if (size >= 8) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val xfIndex = u16(bytes, payloadStart + 4)
                        val continued = collectBiffContinuedPayloads(bytes, payloadStart + 6, payloadEnd, end)
                        nextOffset = continued.nextOffset
                        val text = parseBiffLabelString(continued.payloads, byteStringCharset)
                        if (text != null && (text.isNotEmpty() || styles.hasVisibleFormattingForXf(xfIndex))) {
                            cells[row to column] = styles.previewCell(text, xfIndex)
                        }
                    }
                }
                // STRING (cached result of the preceding formula)
                519 -> {
                    val target = pendingFormulaStringCell
                    pendingFormulaStringCell = null
                    // The continuations are consumed even when no formula is pending, so they are
                    // not read as records. Without a pending formula the text is dropped.
                    val continued = collectBiffContinuedPayloads(bytes, payloadStart, payloadEnd, end)
                    nextOffset = continued.nextOffset
                    val text = parseBiffString(continued.payloads, byteStringCharset)
                    if (target != null && text != null &&
                        (text.isNotEmpty() || styles.hasVisibleFormattingForXf(target.second))
                    ) {
                        cells[target.first] = styles.previewCell(text, target.second)
                    }
                }
                // ROW
                520 -> {
                    pendingFormulaStringCell = null
                    // One ROW record may mark the row hidden, give it a height and give it a
                    // style, and all three are recorded.
                    parseBiffHiddenRow(bytes, payloadStart, payloadEnd)?.let { hiddenRows.add(it) }
                    parseBiffRowHeight(bytes, payloadStart, payloadEnd)?.let { (row, heightPoints) ->
                        rowHeights[row] = heightPoints
                    }
                    parseBiffRowStyle(bytes, payloadStart, payloadEnd, styles)?.let { (row, format) ->
                        rowStyles[row] = format
                    }
                }
                // DEFAULTROWHEIGHT
                549 -> {
                    pendingFormulaStringCell = null
                    defaultRowHeightPoints = parseBiffDefaultRowHeight(bytes, payloadStart, payloadEnd)
                }
                // RK
                638 -> {
                    pendingFormulaStringCell = null
                    if (size >= 10) {
                        val row = u16(bytes, payloadStart)
                        val column = u16(bytes, payloadStart + 2)
                        val xfIndex = u16(bytes, payloadStart + 4)
                        val number = decodeBiffRk(i32(bytes, payloadStart + 6))
                        cells[row to column] = styles.previewCell(
                            formatLegacyNumber(number, styles.formatCodeForXf(xfIndex), dateMode1904),
                            xfIndex,
                            true,
                        )
                    }
                }
                else -> Unit
            }
            offset = nextOffset
        }
        // Hidden rows get height 0, overriding any height from their ROW record.
        hiddenRows.forEach { row -> rowHeights[row] = 0f }
        val resolvedColumnWidths = LinkedHashMap<Int, Double>()
        // The default width goes only to columns that have cells, keyed from 1. COLINFO widths
        // then override it and hidden columns get 0. For example, cells in 0-based columns 0 and 2
        // with default 8, a width of 12.5 for column 2 and column 0 hidden give {1: 0.0, 3: 12.5}.
        defaultColumnWidth?.let { width ->
            cells.entries
                .map { it.key.second + 1 }
                .distinct()
                .forEach { column -> resolvedColumnWidths[column] = width }
        }
        resolvedColumnWidths.putAll(columnWidths)
        hiddenColumns.forEach { column -> resolvedColumnWidths[column + 1] = 0.0 }
        val cellsByRow = cells.entries.groupBy { it.key.first }
        // Rows with only a height or a style are kept alongside rows with cells. They are sorted
        // and capped at maxSheetRows.
        val rowIndices = (cellsByRow.keys + rowHeights.keys + rowStyles.keys).distinct().sorted()
        val rows = rowIndices.take(limits.maxSheetRows).map { rowIndex ->
            val rowCells = cellsByRow[rowIndex] ?: emptyList()
            // Row numbers and column numbers become 1-based. The height is the row's own value or
            // the sheet default, and the flag records whether the row had its own height.
            XlsxRow(
                rowIndex + 1,
                rowCells.sortedBy { it.key.second }.map { (position, preview) ->
                    XlsxCell(
                        position.second + 1,
                        preview.text,
                        preview.isNumeric,
                        preview.isBold,
                        preview.isItalic,
                        preview.fontSizePoints,
                        preview.textRgb,
                        preview.fillRgb,
                        preview.alignment,
                        preview.verticalAlignment,
                        preview.wrapText,
                        preview.borders,
                    )
                },
                rowHeights[rowIndex] ?: defaultRowHeightPoints,
                rowHeights.containsKey(rowIndex),
                rowStyles[rowIndex],
            )
        }
        val drawings = parseBiffWorksheetDrawings(drawingPayloads, workbookImages)
        // The sheet is truncated when rows were cut, or when the cell limit was hit and another
        // cell record still follows before EOF. Filling the limit with the last cell is not
        // truncation.
        val truncated = rowIndices.size > limits.maxSheetRows ||
            cells.size >= limits.maxSheetCells && hasRemainingBiffCellRecord(bytes, offset, end)
        return BiffWorksheetPreview(
            rows,
            resolvedColumnWidths,
            columnStyles,
            mergedRanges,
            drawings.images,
            drawings.shapes,
            dimension,
            defaultColumnWidth,
            defaultRowHeightPoints,
            truncated,
        )
    }

    /**
     * Collects the embedded JPEG and PNG pictures of the drawing group in BSE order, within the
     * per-image and total byte limits. These images are what worksheet shapes refer to by blip
     * index.
     */
    private fun parseBiffDrawingGroupImages(
        payloads: List<ByteArray>,
        limits: OfficeLiteLimits,
    ): List<BiffImagePart> {
        if (payloads.isEmpty()) return emptyList()
        val images = ArrayList<BiffImagePart>()
        // A shared counter the record callback updates, so the total budget covers every image.
        val totalImageBytes = Ref.IntRef()
        // The records' payloads are one Escher stream, whose containers run across record
        // boundaries, so they are scanned joined.
        val payload = payloads.reduce(ByteArray::plus)
        scanBiffEscherRecords(payload, 0, payload.size) { _, recordType, payloadStart, payloadEnd ->
            // Only BSE records carry the workbook's embedded pictures.
            // The budget is checked per image, so an image that would exceed it is skipped
            // whole and a later, smaller image can still be kept.
            handleDrawingRecord(payload, payloadStart, payloadEnd, recordType, limits, totalImageBytes, images)
        }
        return images
    }

    /**
     * Skips the fixed BSE header, then scans the records after it for a JPEG or PNG blip, also
     * looking inside containers. The first blip found is returned. A bad header or an unsupported
     * blip type gives null.
     */
    private fun parseBiffBseImage(bytes: ByteArray, start: Int, end: Int): BiffImagePart? {
        var offset = start + ESCHER_BSE_EMBEDDED_BLIP_OFFSET
        if (offset > end) return null
        while (offset + 8 <= end) {
            val options = u16(bytes, offset)
            val recordType = u16(bytes, offset + 2)
            val payloadSize = i32(bytes, offset + 4)
            if (payloadSize < 0) return null
            val payloadStart = offset + 8
            val payloadEnd = payloadStart + payloadSize
            if (payloadEnd < payloadStart || payloadEnd > end) return null
            parseBiffBlipImage(bytes, recordType, payloadStart, payloadEnd)?.let { return it }
            if (options and 0x000F == ESCHER_CONTAINER_VERSION) {
                var nestedImage: BiffImagePart? = null
                scanBiffEscherRecords(bytes, payloadStart, payloadEnd) { _, childRecordId, childStart, childEnd ->
                    if (nestedImage == null) {
                        nestedImage = parseBiffBlipImage(bytes, childRecordId, childStart, childEnd)
                    }
                }
                nestedImage?.let { return it }
            }
            offset = payloadEnd
        }
        return null
    }

    /**
     * Only JPEG and PNG blips are kept. The fixed blip header is cut off, and a blip with no bytes
     * after it gives null.
     */
    private fun parseBiffBlipImage(
        bytes: ByteArray,
        recordType: Int,
        start: Int,
        end: Int,
    ): BiffImagePart? {
        val type = when (recordType) {
            ESCHER_RECORD_BLIP_JPEG -> "image/jpeg"
            ESCHER_RECORD_BLIP_PNG -> "image/png"
            else -> return null
        }
        val dataStart = start + ESCHER_BITMAP_BLIP_HEADER_BYTES
        if (dataStart >= end) return null
        return BiffImagePart(bytes.copyOfRange(dataStart, end), type)
    }

    /**
     * Turns the sheet's drawing data into anchored images and plain rectangles.
     */
    private fun parseBiffWorksheetDrawings(
        drawingPayloads: List<ByteArray>,
        workbookImages: List<BiffImagePart>,
    ): BiffWorksheetDrawings {
        if (drawingPayloads.isEmpty()) return BiffWorksheetDrawings(emptyList(), emptyList())
        val images = ArrayList<XlsxImage>()
        val shapes = ArrayList<XlsxShape>()
        // As in the drawing group, the sheet's MSODRAWING payloads form one Escher stream.
        val payload = drawingPayloads.reduce(ByteArray::plus)
        scanBiffEscherRecords(payload, 0, payload.size) { _, recordType, payloadStart, payloadEnd ->
            // Each shape container holds its own properties and anchor: one with a picture
            // becomes an image, one without becomes a shape.
            handleWorksheetRecord(payload, payloadStart, payloadEnd, recordType, workbookImages, images, shapes)
        }
        return BiffWorksheetDrawings(images, shapes)
    }

    /**
     * Searches one shape container. The first OPT record carrying a picture property sets the blip
     * index, while each client anchor found replaces the previous one, so the last anchor wins.
     */
    private fun parseBiffShapeImageRef(
        bytes: ByteArray,
        start: Int,
        end: Int,
    ): BiffShapeImageRef {
        var blipIndex: Int? = null
        var anchor: BiffClientAnchor? = null
        scanBiffEscherRecords(bytes, start, end) { options, recordType, payloadStart, payloadEnd ->
            when (recordType) {
                ESCHER_RECORD_OPT -> {
                    if (blipIndex == null) {
                        blipIndex = parseBiffBlipDisplayProperty(bytes, options, payloadStart, payloadEnd)
                    }
                }
                ESCHER_RECORD_CLIENT_ANCHOR -> anchor = parseBiffClientAnchor(bytes, payloadStart, payloadEnd)
            }
        }
        return BiffShapeImageRef(blipIndex, anchor)
    }

    /**
     * The OPT record stores its property count in the instance bits, with 6 bytes per property: a
     * u16 id whose low 14 bits name the property, then an i32 value. The count is capped to the
     * bytes present. For example, options 0x0033 declare 3 properties. Only a positive picture
     * value is returned.
     */
    private fun parseBiffBlipDisplayProperty(
        bytes: ByteArray,
        options: Int,
        start: Int,
        end: Int,
    ): Int? {
        val count = (options ushr 4).coerceAtMost((end - start) / 6)
        var offset = start
        repeat(count) {
            val propertyId = u16(bytes, offset)
            val value = i32(bytes, offset + 2)
            if (propertyId and 0x3FFF == ESCHER_PROPERTY_BLIP_TO_DISPLAY && value > 0) return value
            offset += 6
        }
        return null
    }

    /**
     * Skips 2 leading bytes, then reads eight u16 values in order: first column and its offset,
     * first row and its offset, last column and its offset, last row and its offset.
     */
    private fun parseBiffClientAnchor(bytes: ByteArray, start: Int, end: Int): BiffClientAnchor? {
        if (start + BIFF_CLIENT_ANCHOR_SIZE > end) return null
        return BiffClientAnchor(
            u16(bytes, start + 2),
            u16(bytes, start + 4),
            u16(bytes, start + 6),
            u16(bytes, start + 8),
            u16(bytes, start + 10),
            u16(bytes, start + 12),
            u16(bytes, start + 14),
            u16(bytes, start + 16),
        )
    }

    /**
     * Scales the in-cell offset, as a share of BIFF_ANCHOR_COLUMN_UNITS, onto the default column
     * size in EMU. An offset of half the unit count gives half the default column width. Negative
     * offsets count as 0.
     */
    private fun biffColumnOffsetEmu(offset: Int): Long =
        ((offset.coerceAtLeast(0).toFloat() / BIFF_ANCHOR_COLUMN_UNITS) * BIFF_ANCHOR_DEFAULT_COLUMN_DP * EMU_PER_DP).roundToLong()

    /**
     * Same scaling for rows, using the row unit count and the default row height.
     */
    private fun biffRowOffsetEmu(offset: Int): Long =
        ((offset.coerceAtLeast(0).toFloat() / BIFF_ANCHOR_ROW_UNITS) * BIFF_ANCHOR_DEFAULT_ROW_DP * EMU_PER_DP).roundToLong()

    /**
     * Visits every record depth first, calling visit on a container before its children. A
     * negative size or a payload past the range ends scanning at that level, and recursion stops
     * past ESCHER_MAX_RECORD_DEPTH.
     */
    private fun scanBiffEscherRecords(
        bytes: ByteArray,
        start: Int,
        end: Int,
        depth: Int = 0,
        visit: (options: Int, recordType: Int, payloadStart: Int, payloadEnd: Int) -> Unit,
    ) {
        if (depth > ESCHER_MAX_RECORD_DEPTH) return
        var offset = start
        // Record header: options (2), record id (2), payload size (4).
        while (offset + 8 <= end) {
            val options = u16(bytes, offset)
            val recordType = u16(bytes, offset + 2)
            val payloadSize = i32(bytes, offset + 4)
            if (payloadSize < 0) return
            val payloadStart = offset + 8
            val payloadEnd = payloadStart + payloadSize
            if (payloadEnd < payloadStart || payloadEnd > end) return
            visit(options, recordType, payloadStart, payloadEnd)
            if (options and 0x000F == ESCHER_CONTAINER_VERSION) {
                scanBiffEscherRecords(bytes, payloadStart, payloadEnd, depth + 1, visit)
            }
            offset = payloadEnd
        }
    }

    /**
     * Reads 14-byte or longer records as i32 first row, i32 row end, u16 first column and u16
     * column end, and shorter ones as four u16 values. The ends are exclusive, so 0-based rows 0
     * to 10 and columns 0 to 3 become rows 1 to 10 and columns 1 to 3. Empty ranges and the
     * whole-sheet range give null.
     */
    private fun parseBiffDimension(bytes: ByteArray, start: Int, end: Int): XlsxRange? {
        val values = when {
            end - start >= 14 -> listOf(i32(bytes, start), i32(bytes, start + 4), u16(bytes, start + 8), u16(bytes, start + 10))
            end - start >= 10 -> listOf(u16(bytes, start), u16(bytes, start + 2), u16(bytes, start + 4), u16(bytes, start + 6))
            else -> return null
        }
        val firstRow = values[0]
        val lastRowExclusive = values[1]
        val firstColumn = values[2]
        val lastColumnExclusive = values[3]
        if (lastRowExclusive <= firstRow || lastColumnExclusive <= firstColumn) return null
        val range = XlsxRange(
            firstRow = firstRow + 1,
            firstColumn = firstColumn + 1,
            lastRow = lastRowExclusive,
            lastColumn = lastColumnExclusive,
        )
        return range.takeUnless { isFullBiffWorksheetDimension(it) }
    }

    private fun isFullBiffWorksheetDimension(range: XlsxRange): Boolean =
        range.firstRow == 1 && range.firstColumn == 1 && range.lastRow == MAX_BIFF8_ROWS && range.lastColumn == MAX_BIFF8_COLUMNS

    /**
     * Looks ahead from where the scan stopped and reports whether a cell record appears before EOF
     * or before a record runs past the range.
     */
    private fun hasRemainingBiffCellRecord(bytes: ByteArray, start: Int, end: Int): Boolean {
        var offset = start
        while (offset + 4 <= end) {
            val recordType = u16(bytes, offset)
            val payloadSize = u16(bytes, offset + 2)
            val payloadStart = offset + 4
            val payloadEnd = payloadStart + payloadSize
            if (payloadEnd > end) return false
            when {
                recordType == 0x000A -> return false
                recordType.isBiffCellRecord() -> return true
            }
            offset = payloadEnd
        }
        return false
    }

    /**
     * The same cell record ids the worksheet scan reads: 2, 3, 4, 5, 6, 189, 190, 214, 253, 513,
     * 515, 516, 517 and 638.
     */
    private fun Int.isBiffCellRecord(): Boolean = when (this) {
        0x0002, 0x0003, 0x0004, 0x0005, 0x0006, 0x00BD, 0x00BE, 0x00D6, 0x00FD, 0x0201, 0x0203, 0x0204, 0x0205, 0x027E -> true
        else -> false
    }

    private fun parseBiffRowHeight(bytes: ByteArray, start: Int, end: Int): Pair<Int, Float>? {
        if (start + 8 > end) return null
        val row = u16(bytes, start)
        val heightOptions = u16(bytes, start + 6)
        // The low 15 bits hold the height in twips, so 300 becomes 15.0 points and a height of 0
        // gives no entry.
        val twips = heightOptions and 0x7FFF
        if (twips <= 0) return null
        return row to twips / 20f
    }

    /**
     * Applies the row's XF only when option bit 0x80 is set and that XF has a fill or border.
     * Otherwise the result is null.
     */
    private fun parseBiffRowStyle(
        bytes: ByteArray,
        start: Int,
        end: Int,
        styles: BiffWorkbookStyles,
    ): Pair<Int, XlsxCellFormat>? {
        if (start + 16 > end) return null
        val options = u16(bytes, start + 12)
        if (options and 0x0080 == 0) return null
        val format = styles.cellFormatForXf(u16(bytes, start + 14)) ?: return null
        val row = u16(bytes, start)
        return row to format
    }

    private fun parseBiffDefaultRowHeight(bytes: ByteArray, start: Int, end: Int): Float? {
        if (start + 4 > end) return null
        // The height in twips sits 2 bytes into the record.
        val twips = u16(bytes, start + 2)
        if (twips <= 0) return null
        return twips / 20f
    }

    private fun parseBiffHiddenRow(bytes: ByteArray, start: Int, end: Int): Int? {
        if (start + 14 > end) return null
        val row = u16(bytes, start)
        val options = u16(bytes, start + 12)
        // Option bit 0x20 marks the row hidden.
        return row.takeIf { options and 0x0020 != 0 }
    }

    private fun parseBiffHiddenColumns(bytes: ByteArray, start: Int, end: Int): IntRange? {
        if (start + 10 > end) return null
        val firstColumn = u16(bytes, start)
        val lastColumn = u16(bytes, start + 2)
        if (lastColumn < firstColumn) return null
        val options = u16(bytes, start + 8)
        // Option bit 0x01 hides the whole column span. The result is 0-based, and the caller
        // shifts it by one.
        return (firstColumn..lastColumn).takeIf { options and 0x0001 != 0 }
    }

    private fun parseBiffColumnWidths(bytes: ByteArray, start: Int, end: Int): Map<Int, Double> {
        if (start + 6 > end) return emptyMap()
        val firstColumn = u16(bytes, start)
        val lastColumn = u16(bytes, start + 2)
        if (lastColumn < firstColumn) return emptyMap()
        // Widths are stored in 256ths of a character, so 2,560 becomes 10.0. Keys are 1-based
        // columns.
        val widthChars = u16(bytes, start + 4) / 256.0
        return (firstColumn..lastColumn).associate { column -> (column + 1) to widthChars }
    }

    private fun parseBiffColumnStyles(
        bytes: ByteArray,
        start: Int,
        end: Int,
        styles: BiffWorkbookStyles,
    ): Map<Int, XlsxCellFormat> {
        if (start + 8 > end) return emptyMap()
        val firstColumn = u16(bytes, start)
        val lastColumn = u16(bytes, start + 2)
        if (lastColumn < firstColumn) return emptyMap()
        // Columns get a style only when their XF has a fill or a border.
        val format = styles.cellFormatForXf(u16(bytes, start + 6)) ?: return emptyMap()
        return (firstColumn..lastColumn).associate { column -> (column + 1) to format }
    }

    private fun parseBiffDefaultColumnWidth(bytes: ByteArray, start: Int, end: Int): Double? {
        if (start + 2 > end) return null
        val width = u16(bytes, start)
        // The default width is already in characters. A value of 0 means none.
        return width.takeIf { it > 0 }?.toDouble()
    }

    /**
     * Reads a u16 count capped to the 8-byte entries present. Each entry holds first row, last
     * row, first column and last column, 0-based and converted to 1-based. Reversed ranges are
     * skipped, as are merges that span a whole row or a whole column.
     */
    private fun parseBiffMergedRanges(bytes: ByteArray, start: Int, end: Int): List<XlsxRange> {
        if (start + 2 > end) return emptyList()
        val declaredCount = u16(bytes, start)
        val availableCount = (end - start - 2) / 8
        val count = minOf(declaredCount, availableCount)
        if (count <= 0) return emptyList()
        val ranges = ArrayList<XlsxRange>()
        repeat(count) { index ->
            val offset = start + 2 + index * 8
            val firstRow = u16(bytes, offset) + 1
            val lastRow = u16(bytes, offset + 2) + 1
            val firstColumn = u16(bytes, offset + 4) + 1
            val lastColumn = u16(bytes, offset + 6) + 1
            if (lastRow >= firstRow && lastColumn >= firstColumn && !isFullAxisBiffMergedRange(firstRow, lastRow, firstColumn, lastColumn)) {
                ranges.add(XlsxRange(firstRow, firstColumn, lastRow, lastColumn))
            }
        }
        return ranges
    }

    private fun isFullAxisBiffMergedRange(firstRow: Int, lastRow: Int, firstColumn: Int, lastColumn: Int): Boolean =
        (firstRow == 1 && lastRow == MAX_BIFF8_ROWS) || (firstColumn == 1 && lastColumn == MAX_BIFF8_COLUMNS)

    /**
     * Reads the total count, then the unique count, then up to that many strings or
     * maxSharedStrings, whichever is smaller. Reading stops at the first unreadable string, so
     * higher indexes are missing and their cells are left out.
     */
    private fun parseBiffSst(
        payloads: List<ByteArray>,
        byteStringCharset: Charset,
        limits: OfficeLiteLimits,
    ): List<String> {
        val cursor = BiffPayloadCursor(payloads, byteStringCharset)
        // The total count is read only to move past it.
        cursor.readI32() ?: return emptyList()
        val uniqueCount = (cursor.readI32() ?: return emptyList()).coerceAtLeast(0)
        val values = ArrayList<String>(uniqueCount.coerceAtMost(limits.maxSharedStrings))
        while (!cursor.isAtEnd() && values.size < uniqueCount && values.size < limits.maxSharedStrings) {
            cursor.readBiffString()?.let(values::add) ?: break
        }
        return values
    }

    /**
     * Copies the payload and every directly following CONTINUE record that fits before scanEnd,
     * and returns the offset just after the last one used.
     */
    private fun collectBiffContinuedPayloads(
        bytes: ByteArray,
        payloadStart: Int,
        payloadEnd: Int,
        scanEnd: Int,
    ): BiffContinuedPayloads {
        val payloads = ArrayList<ByteArray>()
        payloads.add(bytes.copyOfRange(payloadStart, payloadEnd))
        var nextOffset = payloadEnd
        while (nextOffset + 4 <= scanEnd && u16(bytes, nextOffset) == BIFF_RECORD_CONTINUE) {
            val continueLength = u16(bytes, nextOffset + 2)
            val continueStart = nextOffset + 4
            val continueEnd = continueStart + continueLength
            if (continueEnd > scanEnd) break
            payloads.add(bytes.copyOfRange(continueStart, continueEnd))
            nextOffset = continueEnd
        }
        return BiffContinuedPayloads(payloads, nextOffset)
    }

    private fun parseBiffString(
        payloads: List<ByteArray>,
        byteStringCharset: Charset = StandardCharsets.ISO_8859_1,
    ): String? = BiffPayloadCursor(payloads, byteStringCharset).readBiffString()

    /**
     * The unicode layout with a flags byte is tried first. A byte string with only a length is
     * used when that fails.
     */
    private fun parseBiffLabelString(payloads: List<ByteArray>, byteStringCharset: Charset): String? {
        return parseBiffString(payloads, byteStringCharset) ?: parseBiffByteString(payloads, byteStringCharset)
    }

    /**
     * Reads a u16 character count and then that many bytes from the first payload and its
     * continuations. Null when fewer bytes are present than the count.
     */
    private fun parseBiffByteString(payloads: List<ByteArray>, byteStringCharset: Charset): String? {
        val payload = payloads.firstOrNull() ?: return null
        if (payload.size < 2) return null
        val charCount = u16(payload, 0)
        val textBytes = ByteArrayOutputStream(charCount)
        var remainingChars = charCount

        fun appendPayloadText(bytes: ByteArray, start: Int) {
            val count = remainingChars.coerceAtMost((bytes.size - start).coerceAtLeast(0))
            if (count <= 0) return
            textBytes.write(bytes, start, count)
            remainingChars -= count
        }

        appendPayloadText(payload, 2)
        payloads.drop(1).forEach { continuation ->
            appendPayloadText(continuation, 0)
        }
        if (remainingChars > 0) return null
        return textBytes.toByteArray().toString(byteStringCharset)
    }

    // Routines that read BIFF string records and render legacy number cells as display text,
    // covering percent, currency, date, scientific, fraction and decimal formats.
    private fun parseBiff2Label(
        bytes: ByteArray,
        start: Int,
        end: Int,
        byteStringCharset: Charset
    ): String? {
        // BIFF2 labels use one length byte and the workbook charset, so they hold at most 255
        // characters.
        if (start >= end) return null
        val charCount = bytes[start].toInt() and 0xff
        val textStart = start + 1
        val textEnd = textStart + charCount
        if (textEnd > end) return null

        return String(bytes.copyOfRange(textStart, textEnd), byteStringCharset)
    }

    // Flag bits: 0x01 UTF-16 text, 0x04 extension block follows, 0x08 rich-text runs follow.
    private fun parseBiffString(
        bytes: ByteArray,
        offset: Int,
        end: Int,
        byteStringCharset: Charset = Charsets.ISO_8859_1
    ): ParsedBiffString? {
        // Returns the text and the offset past any rich-text runs (4 bytes each) and extension
        // block. For example, count 3 with flags 0x08 and 2 runs: a 5-byte header, 3 text bytes
        // and 8 run bytes, so the next offset is offset + 16, capped at end.
        if (offset + 3 > end) return null
        val charCount = u16(bytes, offset)
        val flags = bytes[offset + 2].toInt() and 0xff
        var cursor = offset + 3
        var richTextRuns = 0
        if (flags and 0x08 != 0) {
            if (cursor + 2 > end) return null
            richTextRuns = u16(bytes, cursor)
            cursor += 2
        }
        var extensionSize = 0
        if (flags and 0x04 != 0) {
            if (cursor + 4 > end) return null
            extensionSize = i32(bytes, cursor).coerceAtLeast(0)
            cursor += 4
        }
        val isUtf16 = flags and 0x01 != 0
        val byteCount = charCount * if (isUtf16) 2 else 1
        if (cursor + byteCount > end) return null
        val text = if (isUtf16) {
            String(bytes.copyOfRange(cursor, cursor + byteCount), Charsets.UTF_16LE)
        } else {
            String(bytes.copyOfRange(cursor, cursor + byteCount), byteStringCharset)
        }
        cursor += byteCount
        cursor += richTextRuns * 4 + extensionSize
        return ParsedBiffString(text, cursor.coerceAtMost(end))
    }

    /**
     * Checks the format code in a fixed order: percent, currency, date or time, scientific,
     * fraction, decimal. A date that cannot be rendered falls through to the later checks. With no
     * match, whole finite numbers print without ".0", so 3.0 becomes "3" and 2.5 stays "2.5".
     */
    private fun formatLegacyNumber(
        number: Double,
        formatCode: String? = null,
        dateMode1904: Boolean = false
    ): String {
        val code = formatCode.orEmpty()
        if (isBiffPercentFormat(code)) {
            return formatExcelPercent(number, code)
        }
        if (isBiffCurrencyFormat(code)) {
            return formatExcelCurrency(number, code)
        }
        if (isBiffDateFormat(code)) {
            formatExcelDateTimeSerial(number, code, dateMode1904)?.let { return it }
        }
        if (isBiffScientificNumberFormat(code)) {
            return formatExcelScientificNumber(number, code)
        }
        if (isBiffFractionNumberFormat(code)) {
            return formatExcelFractionNumber(number, code)
        }
        if (isBiffDecimalNumberFormat(code)) {
            return formatExcelDecimalNumber(number, code)
        }
        return if (number.isFinite() && number % 1.0 == 0.0) {
            number.toLong().toString()
        } else {
            number.toString()
        }
    }

    private fun isBiffDateFormat(formatCode: String): Boolean {
        if (formatCode.isBlank()) return false
        return hasBiffDateToken(formatCode) || hasBiffTimeToken(formatCode)
    }

    /**
     * Lowercases the code and removes quoted text, escaped characters and bracketed metadata. Any
     * 'y' or 'd' then counts, as does a run of 3 to 5 'm' not touching other letters. A plain m or
     * mm does not count, because it may mean minutes. For example, "m/d/yy" is a date and "mm:ss"
     * is not.
     */
    private fun hasBiffDateToken(formatCode: String): Boolean {
        val normalized = formatCode
            .lowercase(Locale.ROOT)
            .replace(Regex("\"[^\"]*\""), "")
            .replace(Regex("\\\\."), "")
            .let(::stripBiffBracketedMetadata)

        return normalized.any { token -> token == 'y' || token == 'd' } ||
            normalized.contains(Regex("(^|[^a-z])m{3,5}([^a-z]|$)"))
    }

    private fun hasBiffTimeToken(formatCode: String): Boolean {
        val normalized = formatCode
            .lowercase(Locale.ROOT)
            .replace(Regex("\"[^\"]*\""), "")
            .replace(Regex("\\\\."), "")
            .let(::stripBiffBracketedMetadata)

        // Elapsed tokens such as [h] survive the stripping, and since brackets are not letters,
        // "[h]:mm:ss" still matches.
        return normalized.contains(Regex("(^|[^a-z])h{1,2}([^a-z]|$)")) ||
            normalized.contains(Regex("(^|[^a-z])s{1,2}([^a-z]|$)"))
    }

    private fun isBiffPercentFormat(formatCode: String): Boolean {
        if (formatCode.isBlank()) return false
        val normalized = stripBiffFormatLiterals(formatCode)
        // '%' counts only outside quoted or escaped literals.
        return normalized.contains('%')
    }

    private fun isBiffCurrencyFormat(formatCode: String): Boolean {
        if (formatCode.isBlank()) return false
        val normalized = stripBiffFormatLiterals(formatCode)
        return normalized.contains('$')
    }

    /**
     * A decimal format has 0 or # in its first section and none of the percent, currency, date,
     * scientific or fraction markers.
     */
    private fun isBiffDecimalNumberFormat(formatCode: String): Boolean {
        if (formatCode.isBlank()) return false
        val normalized = stripBiffFormatLiterals(formatCode).substringBefore(';')
        return normalized.isNotBlank() &&
            !normalized.contains('%') &&
            !normalized.contains('$') &&
            !isBiffDateFormat(formatCode) &&
            !isBiffScientificNumberFormat(formatCode) &&
            !isBiffFractionNumberFormat(formatCode) &&
            normalized.any { token -> token == '0' || token == '#' }
    }

    private fun isBiffScientificNumberFormat(formatCode: String): Boolean {
        if (formatCode.isBlank()) return false
        val normalized = stripBiffFormatLiterals(formatCode).substringBefore(';').uppercase(Locale.US)
        return normalized.contains("E+") || normalized.contains("E-")
    }

    /**
     * Needs a run of '?' on both sides of a slash, as in "# ?/?".
     */
    private fun isBiffFractionNumberFormat(formatCode: String): Boolean {
        if (formatCode.isBlank()) return false
        val normalized = stripBiffFormatLiterals(formatCode).substringBefore(';')
        return normalized.isNotBlank() &&
            !normalized.contains('%') &&
            !normalized.contains('$') &&
            !isBiffDateFormat(formatCode) &&
            !isBiffScientificNumberFormat(formatCode) &&
            normalized.contains(Regex("\\?+/\\?+"))
    }

    /**
     * Picks the section for the number's sign, takes decimal places from the digits before '%' and
     * multiplies by 100. For example, 0.1234 with "0.00%" gives "12.34%". A section that writes
     * its own minus sign or parentheses gets the absolute value, so -0.05 with "0%;(0%)" gives
     * "(5%)".
     */
    private fun formatExcelPercent(number: Double, formatCode: String): String {
        if (!number.isFinite()) return number.toString()
        val formatSection = biffFormatSectionForNumber(formatCode, number)
        val decimalPlaces = percentDecimalPlaces(formatSection).takeIf { formatSection.isNotBlank() }
            ?: percentDecimalPlaces(formatCode)
        val displayValue = if (usesExplicitNegativeDecoration(number, formatSection)) {
            abs(number)
        } else {
            number
        }
        val formatted = String.format(Locale.US, "%." + decimalPlaces + "f", displayValue * 100.0)
        return if (formatSection.isBlank()) {
            // A blank section, such as an empty third section for zero, still gets a plain "%"
            // suffix.
            formatted + "%"
        } else {
            applyBiffPercentAffixes(formatted, formatSection)
        }
    }

    /**
     * Picks the section by sign, takes decimal places and grouping from it and wraps the number in
     * the section's literal text. For example, 1234.5 with "$#,##0.00" gives "$1,234.50", and -5
     * with "$#,##0.00;($#,##0.00)" gives "($5.00)".
     */
    private fun formatExcelCurrency(number: Double, formatCode: String): String {
        if (!number.isFinite()) return number.toString()
        val formatSection = biffFormatSectionForNumber(formatCode, number)
        val decimalPlaces = decimalPlaces(formatSection)
            .takeIf { formatSection.isNotBlank() }
            ?: decimalPlaces(formatCode)
        val pattern = if (usesThousandsGrouping(formatSection)) {
            "%,." + decimalPlaces + "f"
        } else {
            "%." + decimalPlaces + "f"
        }
        val displayValue = if (usesExplicitNegativeDecoration(number, formatSection)) {
            abs(number)
        } else {
            number
        }
        val formatted = String.format(Locale.US, pattern, displayValue)
        return if (formatSection.isBlank()) {
            // With a blank section, '$' goes after the minus sign, so -3 gives "-$3".
            if (number < 0.0 && formatted.startsWith("-")) {
                "-$" + formatted.drop(1)
            } else {
                "$" + formatted
            }
        } else {
            applyBiffVisibleAffixes(formatted, formatSection)
        }
    }

    /**
     * Decimal places and grouping come from the first section of the whole code. A negative number
     * is put in parentheses when the second section has both. For example, -1234 with
     * "#,##0;(#,##0)" gives "(1,234)". Literal text is added only when it is quoted or escaped.
     */
    private fun formatExcelDecimalNumber(number: Double, formatCode: String): String {
        if (!number.isFinite()) return number.toString()
        val decimalPlaces = decimalPlaces(formatCode)
        val pattern = if (usesThousandsGrouping(formatCode)) {
            "%,." + decimalPlaces + "f"
        } else {
            "%." + decimalPlaces + "f"
        }
        val normalized = stripBiffFormatLiterals(formatCode)
        val negativeSection = normalized.split(';').getOrNull(1)
        val formatted = if (
            number < 0.0 &&
            negativeSection != null &&
            negativeSection.contains('(') &&
            negativeSection.contains(')')
        ) {
            "(" + String.format(Locale.US, pattern, abs(number)) + ")"
        } else {
            String.format(Locale.US, pattern, number)
        }
        return applyBiffLiteralAffixes(formatted, biffFormatSectionForNumber(formatCode, number))
    }

    /**
     * Decimal places come from the mantissa before 'E', and the output uses the JVM's E notation.
     * For example, 12345 with "0.00E+00" gives "1.23E+04".
     */
    private fun formatExcelScientificNumber(number: Double, formatCode: String): String {
        if (!number.isFinite()) return number.toString()
        val normalized = stripBiffFormatLiterals(formatCode).substringBefore(';')
        val mantissaPattern = normalized.substringBefore('E').substringBefore('e')
        val decimalPlaces = decimalPlaces(mantissaPattern)
        val pattern = "%." + decimalPlaces + "E"
        return String.format(Locale.US, pattern, number)
    }

    /**
     * Tries every denominator up to the format's limit and keeps the first that comes closest to
     * the fraction. For example, 2.3 with "# ?/?" allows up to 9, and 2/7 is nearest, giving "2
     * 2/7".
     */
    private fun formatExcelFractionNumber(number: Double, formatCode: String): String {
        if (!number.isFinite()) return number.toString()
        val maxDenominator = maxFractionDenominator(formatCode)
        val negative = number < 0.0
        val absoluteValue = abs(number)
        val whole = floor(absoluteValue).toLong()
        val fraction = absoluteValue - whole

        // A fraction below 1e-10 counts as a whole number.
        if (fraction < 1e-10) {
            return signedWholeNumber(whole, negative)
        }

        var bestNumerator = 0
        var bestDenominator = 1
        var bestError = Double.MAX_VALUE
        for (denominator in 1..maxDenominator) {
            val numerator = (fraction * denominator).roundToLong().toInt()
            val error = abs(fraction - numerator.toDouble() / denominator)
            if (error < bestError) {
                bestNumerator = numerator
                bestDenominator = denominator
                bestError = error
            }
        }

        if (bestNumerator == 0) {
            return signedWholeNumber(whole, negative)
        }
        // Rounding up to a full unit adds one to the whole part. For example, 0.999 with one-digit
        // denominators becomes "1".
        if (bestNumerator == bestDenominator) {
            return signedWholeNumber(whole + 1, negative)
        }

        // Reduces the fraction to lowest terms before printing.
        val divisor = greatestCommonDivisor(bestNumerator, bestDenominator)
        val numerator = bestNumerator / divisor
        val denominator = bestDenominator / divisor
        val sign = if (negative) "-" else ""
        return if (whole == 0L) {
            "$sign$numerator/$denominator"
        } else {
            "$sign$whole $numerator/$denominator"
        }
    }

    /**
     * The number of '?' after the slash sets the limit, clamped to 1 to 4 digits. For example,
     * "??/??" allows denominators up to 99, and no match allows up to 9.
     */
    private fun maxFractionDenominator(formatCode: String): Int {
        val normalized = stripBiffFormatLiterals(formatCode).substringBefore(';')
        val digits = Regex("\\?+/(\\?+)")
            .find(normalized)
            ?.groupValues
            ?.getOrNull(1)
            ?.length
            ?: 1
        return (10.0.pow(digits.coerceIn(1, 4)).toInt() - 1).coerceAtLeast(1)
    }

    private fun signedWholeNumber(value: Long, negative: Boolean): String {
        // Never prints "-0" for a negative value whose whole part is 0.
        return if (negative && value != 0L) "-$value" else value.toString()
    }

    /**
     * Euclid's algorithm on the numerator and denominator.
     */
    private fun greatestCommonDivisor(a: Int, b: Int): Int {
        var x = a
        var y = b
        while (y != 0) {
            val next = x % y
            x = y
            y = next
        }
        return abs(x)
    }

    /**
     * Counts the decimal places in the part of the code before '%', or in the whole code when it
     * has none.
     */
    private fun percentDecimalPlaces(formatCode: String): Int {
        val normalized = stripBiffFormatLiterals(formatCode)
        val percentIndex = normalized.indexOf('%').takeIf { it >= 0 } ?: normalized.length
        return decimalPlaces(normalized.substring(0, percentIndex))
    }

    private fun decimalPlacesBeforeSuffix(formatCode: String, suffix: Char): Int {
        val normalized = stripBiffFormatLiterals(formatCode).substringBefore(';')
        val suffixIndex = normalized.indexOf(suffix).takeIf { it >= 0 } ?: 0
        return decimalPlaces(normalized.substring(suffixIndex + 1))
    }

    /**
     * Counts every 0 or # after the last '.' in the first section. For example, "0.0#" gives 2,
     * and a code with no '.' gives 0.
     */
    private fun decimalPlaces(pattern: String): Int {
        val firstSection = pattern.substringBefore(';')
        val decimalIndex = firstSection.lastIndexOf('.')
        if (decimalIndex < 0) return 0
        return firstSection.substring(decimalIndex + 1).count { it == '0' || it == '#' }
    }

    private fun usesThousandsGrouping(formatCode: String): Boolean {
        return stripBiffFormatLiterals(formatCode).substringBefore(';').contains(',')
    }

    // Helpers that strip, split and render BIFF number and date/time format codes.
    private fun stripBiffFormatLiterals(formatCode: String): String =
        formatCode
            .replace(Regex("\"[^\"]*\""), "")
            .replace(Regex("\\\\."), "")

    /**
     * The second section is for negatives and the third for zero, and a missing section falls back
     * to the first. For example, 0 with "0;-0" uses "0".
     */
    private fun biffFormatSectionForNumber(
        formatCode: String?,
        number: Double,
    ): String {
        val sections = formatCode.orEmpty().split(';')
        return when {
            number < 0.0 -> sections.getOrNull(1) ?: sections.firstOrNull().orEmpty()
            number == 0.0 -> sections.getOrNull(2) ?: sections.firstOrNull().orEmpty()
            else -> sections.firstOrNull().orEmpty()
        }
    }

    private fun applyBiffPercentAffixes(
        formattedNumber: String,
        formatSection: String,
    ): String = applyBiffVisibleAffixes(formattedNumber, formatSection, fallbackSuffix = "%")

    /**
     * Wraps the number in the literal text before the first and after the last digit placeholder.
     * A section with no placeholders shows only its literal text, or the number plus
     * fallbackSuffix when that text is empty.
     */
    private fun applyBiffVisibleAffixes(
        formattedNumber: String,
        formatSection: String,
        fallbackSuffix: String = "",
    ): String {
        val first = formatSection.indexOfFirst { it == '0' || it == '#' || it == '?' }
        if (first < 0) {
            val literal = biffVisibleLiteralText(formatSection)
            return if (literal.isEmpty() && formatSection.isNotEmpty()) {
                formattedNumber + fallbackSuffix
            } else {
                literal
            }
        }
        val last = formatSection.indexOfLast { it == '0' || it == '#' || it == '?' }
        val prefix = biffVisibleLiteralText(formatSection.substring(0, first))
        val suffix = biffVisibleLiteralText(formatSection.substring(last + 1))
        return prefix + formattedNumber + suffix
    }

    /**
     * True only for negatives whose section writes its own minus sign before the digits or
     * parentheses around them, so the number is printed without its sign.
     */
    private fun usesExplicitNegativeDecoration(
        number: Double,
        formatSection: String,
    ): Boolean {
        if (number >= 0.0) return false
        val first = formatSection.indexOfFirst { it == '0' || it == '#' || it == '?' }
        if (first < 0) return false
        val last = formatSection.indexOfLast { it == '0' || it == '#' || it == '?' }
        val prefix = biffVisibleLiteralText(formatSection.substring(0, first))
        val suffix = biffVisibleLiteralText(formatSection.substring(last + 1))
        return prefix.contains('-') || (prefix.contains('(') && suffix.contains(')'))
    }

    /**
     * Adds literal text only when the text before or after the digits holds a quote or backslash.
     * For example, 12.5 with "0.0\" kg\"" gives "12.5 kg", while parentheses alone are left to the
     * caller.
     */
    private fun applyBiffLiteralAffixes(
        formattedNumber: String,
        formatSection: String,
    ): String {
        val first = formatSection.indexOfFirst { it == '0' || it == '#' || it == '?' }
        if (first < 0) {
            val literal = biffVisibleLiteralText(formatSection)
            return if (literal.isEmpty() && formatSection.isNotEmpty()) {
                formattedNumber
            } else {
                literal
            }
        }
        val last = formatSection.indexOfLast { it == '0' || it == '#' || it == '?' }
        val prefix = formatSection.substring(0, first)
        val suffix = formatSection.substring(last + 1)
        if (!hasBiffQuotedOrEscapedLiteral(prefix) && !hasBiffQuotedOrEscapedLiteral(suffix)) {
            return formattedNumber
        }
        return biffVisibleLiteralText(prefix) + formattedNumber + biffVisibleLiteralText(suffix)
    }

    private fun hasBiffQuotedOrEscapedLiteral(text: String): Boolean = text.any { it == '"' || it == '\\' }

    /**
     * Keeps the contents of quoted text and escaped characters. It drops fill and padding pairs
     * and bracketed parts, and keeps other characters as they are. For example, "[Red]\"US\"\\$_)"
     * gives "US$".
     */
    private fun biffVisibleLiteralText(formatText: String): String {
        val text = StringBuilder()
        var index = 0
        while (index < formatText.length) {
            when (val char = formatText[index]) {
                '"' -> {
                    index++
                    while (index < formatText.length && formatText[index] != '"') {
                        text.append(formatText[index])
                        index++
                    }
                    index++
                }

                '\\' -> {
                    if (index + 1 < formatText.length) {
                        text.append(formatText[index + 1])
                    }
                    index += 2
                }

                // Fill ('*') and padding ('_') directives consume the following character.
                '*', '_' -> {
                    index += 2
                }

                '[' -> {
                    index++
                    while (index < formatText.length && formatText[index] != ']') {
                        index++
                    }
                    index++
                }

                else -> {
                    text.append(char)
                    index++
                }
            }
        }

        return text.toString()
    }

    // Drops bracketed metadata such as colors or locales, but keeps elapsed-time tokens like [h], [mm], [ss].
    private fun stripBiffBracketedMetadata(text: String): String =
        text.replace(
            Regex(
                "\\[\\s*(?!(?:h{1,2}|m{1,2}|s{1,2})\\s*])[^]]*]",
                RegexOption.IGNORE_CASE,
            ),
            "",
        )

    /**
     * Drops the time part of the serial. In 1904 mode serial 0 is the first 1904 date. In 1900
     * mode serial 1 is the first day and serials above 59 are shifted down by one, so 59 and 60
     * give the same day. Negative 1904 serials and 1900 serials below 1 give null.
     */
    private fun formatExcelDateSerial(
        number: Double,
        dateMode1904: Boolean,
    ): String? {
        if (!number.isFinite()) return null
        val serial = number.toLong()
        return if (dateMode1904) {
            if (number < 0) return null
            LocalDate.of(1904, 1, 1).plusDays(serial).toString()
        } else {
            if (number < 1) return null
            // Serials after 59 account for the nonexistent 1900-02-29 of the 1900 date system.
            val adjusted = if (serial > 59) serial - 1 else serial
            LocalDate.of(1899, 12, 31).plusDays(adjusted).toString()
        }
    }

    /**
     * Time-only codes skip the date entirely. When the date cannot be rendered, the time alone is
     * shown if the code has one. Otherwise date and time are joined by a space.
     */
    private fun formatExcelDateTimeSerial(
        number: Double,
        formatCode: String?,
        dateMode1904: Boolean,
    ): String? {
        if (formatCode.isNullOrBlank()) return null
        val hasDate = hasBiffDateToken(formatCode)
        val hasTime = hasBiffTimeToken(formatCode)
        if (hasTime && !hasDate) {
            return formatExcelTimeSerial(number, formatCode)
        }
        val datePart = formatExcelDateSerial(number, dateMode1904) ?: return if (hasTime) {
            formatExcelTimeSerial(number, formatCode)
        } else {
            null
        }
        if (!hasTime) return datePart
        val timePart = formatExcelTimeSerial(number, formatCode) ?: return datePart
        return "$datePart $timePart"
    }

    /**
     * Elapsed [h] codes use the whole value, so hours can pass 24. Other codes use only the
     * fraction of the day. Seconds are rounded to the format's fractional digits. For example,
     * 0.75 with "h:mm AM/PM" gives "6:00 PM".
     */
    private fun formatExcelTimeSerial(
        number: Double,
        formatCode: String,
    ): String? {
        if (!number.isFinite() || number < 0) return null
        val code = stripBiffFormatLiterals(formatCode).substringBefore(';').lowercase(Locale.US)
        val hasElapsedHour = Regex("\\[\\s*h{1,2}\\s*\\]").containsMatchIn(code)
        val hourMatch = Regex("(^|[^a-z\\[])(h{1,2})([^a-z\\]]|$)").find(code)
        val hasHour = hasElapsedHour || hourMatch != null
        val hasSecond = Regex("(^|[^a-z])s{1,2}([^a-z]|$)").containsMatchIn(code)
        val secondDecimals = fractionalSecondDigits(code)
        val secondScale = decimalScale(secondDecimals)
        val totalSeconds = if (hasElapsedHour) number * 86_400.0 else (number - floor(number)) * 86_400.0
        val scaledSeconds = (totalSeconds * secondScale).roundToLong()
        val wholeSeconds = scaledSeconds / secondScale
        val scaledRemainder = (scaledSeconds % secondScale).toInt()
        val second = (wholeSeconds % 60).toInt()
        val minute = ((wholeSeconds / 60) % 60).toInt()
        val hasMeridian = code.contains("am/pm") || code.contains("a/p")
        if (!hasHour) {
            // Codes without hours need seconds, and the minutes wrap at 60. For example, 65.2
            // seconds with "mm:ss.0" gives "01:05.2".
            if (!hasSecond) return null
            val minuteWidth = Regex("(^|[^a-z])(m{1,2})([^a-z]|$)").find(code)?.groups?.get(2)?.value?.length ?: 2
            val minuteText = minute.toString().padStart(minuteWidth.coerceAtLeast(1), '0')
            return minuteText + ":" + formatSecond(second, scaledRemainder, secondDecimals)
        }

        // Elapsed hours are not wrapped at 24, while clock hours are.
        val hour = if (hasElapsedHour) (wholeSeconds / 3_600).toInt() else ((wholeSeconds / 3_600) % 24).toInt()
        val hourWidth =
            when {
                hasElapsedHour -> Regex("\\[\\s*(h{1,2})\\s*\\]").find(code)?.groups?.get(1)?.value?.length ?: 1
                hourMatch != null -> hourMatch.groups[2]?.value?.length ?: 1
                else -> 1
            }
        val clockHour =
            if (hasMeridian) {
                val hour12 = hour % 12
                if (hour12 == 0) 12 else hour12
            } else {
                hour
            }
        val hourText = clockHour.toString().padStart(hourWidth.coerceAtLeast(1), '0')
        val suffix =
            if (!hasMeridian) {
                ""
            } else {
                " ${if (hour < 12) "AM" else "PM"}"
            }

        return if (hasSecond) {
            String.format(
                Locale.US,
                "$hourText:%02d:${formatSecond(second, scaledRemainder, secondDecimals)}%s",
                minute,
                suffix,
            )
        } else {
            String.format(Locale.US, "$hourText:%02d%s", minute, suffix)
        }
    }

    /**
     * Takes the number of 0 or # digits after "s." or "ss.", up to 3.
     */
    private fun fractionalSecondDigits(formatCode: String): Int =
        Regex("s{1,2}\\.([0#]+)").find(formatCode)
            ?.groups
            ?.get(1)
            ?.value
            ?.length
            ?.coerceAtMost(3)
            ?: 0

    /**
     * Returns 10 to the power of digits, so 2 digits give 100.
     */
    private fun decimalScale(digits: Int): Long {
        var result = 1L
        repeat(digits.coerceAtLeast(0)) {
            result *= 10
        }
        return result
    }

    private fun formatSecond(
        second: Int,
        scaledRemainder: Int,
        fractionalDigits: Int,
    ): String {
        val wholeSecond = second.toString().padStart(2, '0')
        if (fractionalDigits <= 0) return wholeSecond
        val fraction = scaledRemainder.toString().padStart(fractionalDigits, '0')
        return "$wholeSecond.$fraction"
    }

    /**
     * Built-in codes for format indexes that no FORMAT record overrides. Any other index gives
     * null, so the number prints plainly.
     */
    private fun builtInBiffFormatCode(formatIndex: Int): String? =
        when (formatIndex) {
            1 -> "0"
            2 -> "0.00"
            3 -> "#,##0"
            4 -> "#,##0.00"
            5 -> "$#,##0;($#,##0)"
            6 -> "$#,##0;[Red]($#,##0)"
            7 -> "$#,##0.00;($#,##0.00)"
            8 -> "$#,##0.00;[Red]($#,##0.00)"
            9 -> "0%"
            10 -> "0.00%"
            11 -> "0.00E+00"
            12 -> "# ?/?"
            13 -> "# ??/??"
            14 -> "m/d/yy"
            15 -> "d-mmm-yy"
            16 -> "d-mmm"
            17 -> "mmm-yy"
            18 -> "h:mm AM/PM"
            19 -> "h:mm:ss AM/PM"
            20 -> "h:mm"
            21 -> "h:mm:ss"
            22 -> "m/d/yy h:mm"
            37 -> "#,##0;(#,##0)"
            38 -> "#,##0;[Red](#,##0)"
            39 -> "#,##0.00;(#,##0.00)"
            40 -> "#,##0.00;[Red](#,##0.00)"
            45 -> "mm:ss"
            46 -> "[h]:mm:ss"
            47 -> "mm:ss.0"
            else -> null
        }

    // An RK value holds either a 30-bit integer (bit 1 set) or the upper 30 bits of a double;
    // bit 0 means the value is scaled by 100.
    private fun decodeBiffRk(raw: Int): Double {
        // For example, raw 102 has bit 1 set and gives the integer 102 >> 2 = 25. Raw 103 also has
        // bit 0 set and gives 0.25.
        val packedValue =
            if ((raw and 0x02) != 0) {
                (raw shr 2).toDouble()
            } else {
                // The upper 30 bits, with the two flag bits cleared, become the high 32 bits of
                // the double, and the low 32 bits are zero.
                Double.fromBits(((raw.toLong() and 0xFFFFFFFCL) shl 32))
            }

        return if ((raw and 0x01) != 0) packedValue / 100.0 else packedValue
    }

    /**
     * Known error codes map to their Excel text, and other codes print as "#ERR" plus the number.
     * For booleans, any non-zero value is TRUE.
     */
    private fun formatLegacyBoolErr(value: Int, error: Boolean): String {
        return if (error) {
            when (value) {
                0x00 -> "#NULL!"
                0x07 -> "#DIV/0!"
                0x0F -> "#VALUE!"
                0x17 -> "#REF!"
                0x1D -> "#NAME?"
                0x24 -> "#NUM!"
                0x2A -> "#N/A"
                else -> "#ERR$value"
            }
        } else {
            if (value == 0) "FALSE" else "TRUE"
        }
    }

    private fun flushSlide(
        currentSlideStarted: Ref.BooleanRef,
        currentText: Ref.ObjectRef<StringBuilder>,
        slides: MutableList<LegacyPreviewText>,
        truncated: Ref.BooleanRef,
    ) {
        if (currentSlideStarted.element || currentText.element.isNotEmpty()) {
            slides += LegacyPreviewText(
                currentText.element
                    .takeIf(StringBuilder::isNotEmpty)
                    ?.let { normalizedLegacyPowerPointLines(it.toString(), 1) }
                    .orEmpty(),
                truncated.element,
                listOf("Legacy binary PowerPoint slide-list entry uses Fileloom-owned text-atom extraction."),
            )
            currentText.element = StringBuilder()
            currentSlideStarted.element = false
        }
    }

    /**
     * A NUL inside a line splits it into separate lines.
     */
    private fun Sequence<String>.splitOnNul(): Sequence<String> = flatMap { it.splitToSequence('\u0000') }

    private fun String.collapseHorizontalWhitespace(): String {
        return replace(horizontalWhitespaceExceptTabs, " ").trim()
    }

    private fun Sequence<String>.atLeastMinimumLength(minimumLineLength: Int): Sequence<String> {
        return filter { it.length >= minimumLineLength }
    }

    private fun ByteArray.decodeWith(charset: Charset): String {
        return toString(charset)
    }

    private fun ArrayList<DocxTableRow>.flushTable(blocks: ArrayList<DocxBlock>) {
        if (this.isNotEmpty()) {
            blocks += DocxTable(toList())
            clear()
        }
    }

    /**
     * Adds a drawing-group picture only when it fits both the per-image limit and the remaining
     * total budget. A large picture is skipped on its own, so a later, smaller one can still be
     * added.
     */
    private fun handleDrawingRecord(
        payload: ByteArray,
        start: Int,
        end: Int,
        recordId: Int,
        limits: OfficeLiteLimits,
        totalImageBytes: Ref.IntRef,
        images: ArrayList<BiffImagePart>,
    ) {
        // 0xF007: blip store entry
        if (recordId == ESCHER_RECORD_BSE) {
            val image = parseBiffBseImage(payload, start, end) ?: return
            if (
                image.bytes.size <= limits.maxImageBytes &&
                totalImageBytes.element + image.bytes.size <= limits.maxTotalImageBytes
            ) {
                images += image
                totalImageBytes.element += image.bytes.size
            }
        }
    }

    private fun handleNestedRecord(
        nestedImage: Ref.ObjectRef<BiffImagePart?>,
        payload: ByteArray,
        start: Int,
        end: Int,
        recordId: Int,
    ) {
        if (nestedImage.element == null) {
            nestedImage.element = parseBiffBlipImage(payload, recordId, start, end)
        }
    }

    /**
     * A shape container with a valid anchor becomes an image when its blip index names a collected
     * picture, and a white rectangle with a 9,525 EMU (0.75 point) black outline when it has no
     * picture. A blip index with no matching picture produces neither.
     */
    private fun handleWorksheetRecord(
        payload: ByteArray,
        start: Int,
        end: Int,
        recordId: Int,
        workbookImages: List<BiffImagePart>,
        images: ArrayList<XlsxImage>,
        shapes: ArrayList<XlsxShape>,
    ) {
        // 0xF004: shape container
        if (recordId != ESCHER_RECORD_SP_CONTAINER) {
            return
        }
        val parsed = parseBiffShapeImageRef(payload, start, end)
        val anchor = parsed.anchor ?: return
        // Anchors whose end comes before their start are skipped.
        if (anchor.lastRow < anchor.firstRow || anchor.lastColumn < anchor.firstColumn) {
            return
        }
        // Anchor rows and columns are 0-based and become 1-based here.
        val fromColumn = anchor.firstColumn + 1
        val fromRow = anchor.firstRow + 1
        val fromColumnOffsetEmu = biffColumnOffsetEmu(anchor.firstColumnOffset)
        val fromRowOffsetEmu = biffRowOffsetEmu(anchor.firstRowOffset)
        val toColumn = anchor.lastColumn + 1
        val toRow = anchor.lastRow + 1
        val toColumnOffsetEmu = biffColumnOffsetEmu(anchor.lastColumnOffset)
        val toRowOffsetEmu = biffRowOffsetEmu(anchor.lastRowOffset)
        val blipIndex = parsed.blipIndex
        if (blipIndex != null) {
            // Blip indexes are 1-based
            val image = workbookImages.getOrNull(blipIndex - 1) ?: return
            images += XlsxImage(
                fromRow,
                fromColumn,
                fromRowOffsetEmu,
                fromColumnOffsetEmu,
                0,
                0,
                toRow,
                toColumn,
                toRowOffsetEmu,
                toColumnOffsetEmu,
                image.bytes,
                image.contentType,
            )
        } else {
            shapes += XlsxShape(
                fromRow,
                fromColumn,
                fromRowOffsetEmu,
                fromColumnOffsetEmu,
                0,
                0,
                toRow,
                toColumn,
                toRowOffsetEmu,
                toColumnOffsetEmu,
                "FFFFFF",
                "000000",
                9525,
                "rect",
            )
        }
    }

    private fun handleShapeRecord(
        blipIndex: Ref.ObjectRef<Int?>,
        anchor: Ref.ObjectRef<BiffClientAnchor?>,
        payload: ByteArray,
        start: Int,
        end: Int,
        recordId: Int,
        options: Int,
    ) {
        // 0xF00B: shape properties, 0xF010: client anchor
        when (recordId) {
            ESCHER_RECORD_OPT -> parseBiffBlipDisplayProperty(payload, options, start, end)?.let { blipIndex.element = it }
            ESCHER_RECORD_CLIENT_ANCHOR -> parseBiffClientAnchor(payload, start, end)?.let { anchor.element = it }
        }
    }

    private fun appendPayloadText(
        remainingChars: Ref.IntRef,
        textBytes: ByteArrayOutputStream,
        payload: ByteArray,
        start: Int,
    ) {
        if (remainingChars.element <= 0 || start >= payload.size) {
            return
        }
        val count = minOf(remainingChars.element, payload.size - start)
        textBytes.write(payload, start, count)
        remainingChars.element -= count
    }

    /**
     * One cell's display text and resolved style, taken from its XF, font and palette before it
     * becomes an XlsxCell.
     */
    data class BiffCellPreview(
        val text: String,
        val isNumeric: Boolean = false,
        val alignment: XlsxAlignment = XlsxAlignment.GENERAL,
        val verticalAlignment: XlsxVerticalAlignment = XlsxVerticalAlignment.BOTTOM,
        val isBold: Boolean = false,
        val isItalic: Boolean = false,
        val fontSizePoints: Float? = null,
        val textRgb: String? = null,
        val fillRgb: String? = null,
        val wrapText: Boolean = false,
        val borders: XlsxCellBorders = XlsxCellBorders(),
    )

    /**
     * Palette color indexes per border side, with null meaning that side has no border.
     */
    internal data class BiffCellBorderIndexes(
        val left: Int? = null,
        val right: Int? = null,
        val top: Int? = null,
        val bottom: Int? = null,
    ) {
        val hasAny: Boolean
            get() = left != null || right != null || top != null || bottom != null
    }

    // Private nested value holders for legacy binary office records, and a byte cursor that reads
    // little-endian values and BIFF strings across a list of payload chunks.
    private data class BiffContinuedPayloads(
        val payloads: List<ByteArray>,
        val nextOffset: Int
    )

    /**
     * Reads a record payload and its continuations as one little-endian byte stream. Reads cross
     * chunk boundaries on their own, and null means the stream ran out.
     */
    private class BiffPayloadCursor(
        private val payloads: List<ByteArray>,
        private val byteStringCharset: Charset = StandardCharsets.ISO_8859_1
    ) {
        private var payloadIndex = 0
        private var offset = 0

        fun isAtEnd(): Boolean {
            skipEmptyPayloads()
            return payloadIndex >= payloads.size
        }

        private fun readU16(): Int? {
            val first = readByte() ?: return null
            val second = readByte() ?: return null
            // Low byte first, so the bytes 0x34 0x12 give 0x1234.
            return first or (second shl 8)
        }

        fun readI32(): Int? {
            val b0 = readByte() ?: return null
            val b1 = readByte() ?: return null
            val b2 = readByte() ?: return null
            val b3 = readByte() ?: return null
            return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
        }

        /**
         * Moves past used-up chunks first, so offset always points inside the current chunk when a
         * byte is read.
         */
        private fun readByte(): Int? {
            skipEmptyPayloads()
            if (payloadIndex >= payloads.size) return null
            val bytes = payloads[payloadIndex]
            val value = bytes[offset].toInt() and 0xFF
            offset += 1
            return value
        }

        private fun skipBytes(count: Int) {
            repeat(count.coerceAtLeast(0)) {
                // Stops quietly at the end of the stream.
                if (readByte() == null) return
            }
        }

        // Reads a BIFF unicode string; a payload boundary inside the characters is followed by
        // a new flags byte that selects compressed or UTF-16 characters for the next chunk.
        fun readBiffString(): String? {
            val length = readU16() ?: return null
            val flags = readByte() ?: return null
            val runCount = if ((flags and 8) != 0) readU16() ?: return null else 0
            val extensionLength = if ((flags and 4) != 0) {
                (readI32() ?: return null).coerceAtLeast(0)
            } else {
                0
            }

            val output = StringBuilder()
            var remaining = length
            // Compressed and UTF-16 characters can switch at each chunk boundary.
            var wideChars = (flags and 1) != 0
            while (remaining > 0) {
                if (payloadIndex >= payloads.size) return null
                if (offset >= payloads[payloadIndex].size) {
                    advancePayload()
                    val continuationFlags = readByte() ?: return null
                    wideChars = (continuationFlags and 0x01) != 0
                    continue
                }
                val bytesPerChar = if (wideChars) 2 else 1
                val available = remainingInPayload() / bytesPerChar
                // When fewer bytes remain than one wide character, the leftover byte is skipped
                // and the next chunk's flags byte is read.
                if (available <= 0) {
                    advancePayload()
                    val continuationFlags = readByte() ?: return null
                    wideChars = (continuationFlags and 0x01) != 0
                    continue
                }
                val charsToRead = minOf(remaining, available)
                val rawBytes = readBytesInCurrentPayload(charsToRead * bytesPerChar) ?: return null
                output.append(
                    String(
                        rawBytes,
                        if (wideChars) StandardCharsets.UTF_16LE else byteStringCharset
                    )
                )
                remaining -= charsToRead
            }
            // Skips the rich-text runs, 4 bytes each, and the extension block, so the cursor lands
            // on the next string.
            skipBytes(runCount * 4 + extensionLength)
            return output.toString()
        }

        private fun readBytesInCurrentPayload(count: Int): ByteArray? {
            if (count < 0 || count > remainingInPayload()) return null
            val bytes = payloads[payloadIndex].copyOfRange(offset, offset + count)
            offset += count
            return bytes
        }

        private fun remainingInPayload(): Int {
            skipEmptyPayloads()
            if (payloadIndex >= payloads.size) return 0
            return payloads[payloadIndex].size - offset
        }

        private fun advancePayload() {
            payloadIndex += 1
            offset = 0
        }

        private fun skipEmptyPayloads() {
            while (payloadIndex < payloads.size && offset >= payloads[payloadIndex].size) {
                advancePayload()
            }
        }
    }

    /**
     * Font attributes from a FONT record. The size is in points, and the color is a palette index
     * resolved through BiffWorkbookStyles.
     */
    internal data class BiffFontStyle(
        val isBold: Boolean = false,
        val isItalic: Boolean = false,
        val fontSizePoints: Float? = null,
        val colorIndex: Int? = null
    )

    private data class BiffImagePart(
        val bytes: ByteArray,
        val contentType: String
    )

    private data class BiffShapeImageRef(
        val blipIndex: Int?,
        val anchor: BiffClientAnchor?
    )

    private data class BiffClientAnchor(
        val firstColumn: Int,
        val firstColumnOffset: Int,
        val firstRow: Int,
        val firstRowOffset: Int,
        val lastColumn: Int,
        val lastColumnOffset: Int,
        val lastRow: Int,
        val lastRowOffset: Int
    )

    /**
     * One sheet entry. The offset is absolute within the workbook stream and marks where that
     * sheet's records start.
     */
    internal data class BiffSheetRef(
        val name: String,
        val offset: Int,
        val hidden: Boolean,
        val isWorksheet: Boolean,
    )

    /**
     * The workbook-wide style tables, indexed by XF number, which every sheet's cells use to turn
     * an XF index into a format code, font, fill, border and alignment.
     */
    internal data class BiffWorkbookStyles(
        val customFormats: Map<Int, String>,
        val fontStyles: List<BiffFontStyle>,
        val xfStyles: List<BiffXfStyle>,
        val paletteColors: Map<Int, String>,
    ) {
        /**
         * A custom FORMAT record wins over the built-in code with the same index. An XF index
         * outside the list gives null, and the number prints plainly.
         */
        fun formatCodeForXf(xfIndex: Int): String? {
            val xfStyle = xfStyles.getOrNull(xfIndex) ?: return null
            return customFormats[xfStyle.formatIndex] ?: builtInBiffFormatCode(xfStyle.formatIndex)
        }

        fun alignmentForXf(xfIndex: Int): XlsxAlignment {
            return xfStyles.getOrNull(xfIndex)?.alignment ?: XlsxAlignment.GENERAL
        }

        /**
         * Only a fill or a border counts as visible. It decides whether empty cells and empty
         * strings are kept.
         */
        fun hasVisibleFormattingForXf(xfIndex: Int): Boolean {
            val xfStyle = xfStyles.getOrNull(xfIndex) ?: return false
            return xfStyle.fillForegroundIndex != null || xfStyle.borders.hasAny
        }

        /**
         * Returns a format only when its hasVisibleFormatting is true, so rows and columns without
         * a fill or border get no style entry.
         */
        fun cellFormatForXf(xfIndex: Int): XlsxCellFormat? {
            val xfStyle = xfStyles.getOrNull(xfIndex) ?: return null
            return XlsxCellFormat(fillRgb = xfStyle.fillForegroundIndex?.let(::colorRgb), borders = xfStyle.borders.toXlsxBorders(::colorRgb)).takeIf { it.hasVisibleFormatting }
        }

        /**
         * An XF index outside the list gives default alignment and no font, colors, wrap or
         * borders.
         */
        fun previewCell(
            text: String,
            xfIndex: Int,
            isNumeric: Boolean = false,
        ): BiffCellPreview {
            val fontStyle = fontStyleForXf(xfIndex)
            val xfStyle = xfStyles.getOrNull(xfIndex)
            return BiffCellPreview(
                text = text,
                isNumeric = isNumeric,
                alignment = alignmentForXf(xfIndex),
                verticalAlignment = xfStyle?.verticalAlignment ?: XlsxVerticalAlignment.BOTTOM,
                isBold = fontStyle?.isBold ?: false,
                isItalic = fontStyle?.isItalic ?: false,
                fontSizePoints = fontStyle?.fontSizePoints,
                textRgb = fontStyle?.colorIndex?.let(::colorRgb),
                fillRgb = xfStyle?.fillForegroundIndex?.let(::colorRgb),
                wrapText = xfStyle?.wrapText ?: false,
                borders = xfStyle?.borders?.toXlsxBorders(::colorRgb) ?: XlsxCellBorders(),
            )
        }

        // Sides without a color fall back to black.
        private fun BiffCellBorderIndexes.toXlsxBorders(resolveColor: (Int) -> String?): XlsxCellBorders {
            return XlsxCellBorders(
                left?.let { XlsxCellBorder(resolveColor(it) ?: "000000") },
                right?.let { XlsxCellBorder(resolveColor(it) ?: "000000") },
                top?.let { XlsxCellBorder(resolveColor(it) ?: "000000") },
                bottom?.let { XlsxCellBorder(resolveColor(it) ?: "000000") },
            )
        }

        private fun fontStyleForXf(xfIndex: Int): BiffFontStyle? {
            val sourceFontIndex = xfStyles.getOrNull(xfIndex)?.fontIndex ?: return null
            // Font index 4 is skipped in BIFF, so indices past it are shifted down by one.
            val actualIndex = if (sourceFontIndex > 4) sourceFontIndex - 1 else sourceFontIndex
            return fontStyles.getOrNull(actualIndex)
        }

        /**
         * Colors from the workbook's own palette override the built-in table for the same index.
         */
        internal fun colorRgb(colorIndex: Int): String? = paletteColors[colorIndex] ?: biffIndexedColorRgb(colorIndex)
    }

    private data class BiffWorksheetDrawings(
        val images: List<XlsxImage>,
        val shapes: List<XlsxShape>,
    )

    private data class ParsedBiffString(
        val text: String,
        val nextOffset: Int,
    )

    /**
     * The per-sheet result. Column widths and styles are keyed by 1-based columns.
     */
    private data class BiffWorksheetPreview(
        val rows: List<XlsxRow>,
        val columnWidths: Map<Int, Double>,
        val columnStyles: Map<Int, XlsxCellFormat>,
        val mergedRanges: List<XlsxRange>,
        val images: List<XlsxImage>,
        val shapes: List<XlsxShape>,
        val dimension: XlsxRange?,
        val defaultColumnWidthChars: Double?,
        val defaultRowHeightPoints: Float?,
        val truncated: Boolean,
    )

    /**
     * One XF record. The font and format indexes are raw values, resolved later through
     * BiffWorkbookStyles.
     */
    internal data class BiffXfStyle(
        val fontIndex: Int,
        val formatIndex: Int,
        val alignment: XlsxAlignment = XlsxAlignment.GENERAL,
        val verticalAlignment: XlsxVerticalAlignment = XlsxVerticalAlignment.BOTTOM,
        val fillForegroundIndex: Int? = null,
        val wrapText: Boolean = false,
        val borders: BiffCellBorderIndexes = BiffCellBorderIndexes(),
    )

    private data class PowerPointSlidePreviews(
        val slides: List<LegacyPreviewText>,
        val truncated: Boolean,
    )

    private data class LegacyPowerPointSlideSize(
        val widthEmu: Long,
        val heightEmu: Long,
    )
}
