package dev.taltania.fileloom.office.legacy

import dev.taltania.fileloom.office.OfficeLiteLimits
import dev.taltania.fileloom.office.docx.DocxDocument
import dev.taltania.fileloom.office.pptx.PptxFrame
import dev.taltania.fileloom.office.pptx.PptxParagraph
import dev.taltania.fileloom.office.pptx.PptxPresentation
import dev.taltania.fileloom.office.pptx.PptxRun
import dev.taltania.fileloom.office.pptx.PptxSlide
import dev.taltania.fileloom.office.pptx.PptxTextShape
import dev.taltania.fileloom.office.xlsx.XlsxCell
import dev.taltania.fileloom.office.xlsx.XlsxRow
import dev.taltania.fileloom.office.xlsx.XlsxSheet
import dev.taltania.fileloom.office.xlsx.XlsxWorkbook
import java.io.File

// Reads legacy binary Word, Excel and PowerPoint files and turns them into the library's document models.
object LegacyOfficeParser {
    fun parseWord(file: File, limits: OfficeLiteLimits): DocxDocument {
        val compound = openCompound(file, limits)
        val wordDocumentStream = compound?.stream("WordDocument")
        val preview =
            when {
                wordDocumentStream != null -> {
                    val wordTables = wordTableStreams(compound, wordDocumentStream)
                    // Falls back in order: structured Word text, a raw scan of the WordDocument
                    // stream, then a raw scan of the whole file.
                    extractWordDocumentPreviewText(wordDocumentStream, wordTables, limits)
                        ?: extractPreviewText(wordDocumentStream, limits, compound = true)
                        ?: extractPreviewText(file, limits)
                }
                else -> extractPreviewText(file, limits)
            }
        return DocxDocument(
            blocks = preview.lines.toLegacyWordBlocks(),
            truncated = preview.truncated,
            warnings = preview.warnings,
        )
    }

    fun parseWorkbook(file: File, limits: OfficeLiteLimits): XlsxWorkbook {
        val compound = openCompound(file, limits)
        // Either stream name is accepted; the first one present wins.
        val workbookStream = compound?.firstStream("Workbook", "Book")
        val biffWorkbook =
            workbookStream
                ?.let { parseBiffWorkbookSheets(it, limits) }
                ?.takeIf { it.isNotEmpty() }
        if (biffWorkbook != null) {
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
        val rows =
            preview.lines.mapIndexed { rowIndex, line ->
                XlsxRow(index = rowIndex + 1, cells = splitSpreadsheetLine(line).mapIndexed { columnIndex, value ->
                    XlsxCell(reference = columnIndex + 1, text = value)
                })
            }
        return XlsxWorkbook(
            sheets = listOf(XlsxSheet(name = "Legacy preview", rows = rows, truncated = preview.truncated)),
            truncated = preview.truncated,
            warnings = preview.warnings,
        )
    }

    fun parseSlides(file: File, limits: OfficeLiteLimits): PptxPresentation {
        val compound = openCompound(file, limits)
        val powerPointDocumentStream = compound?.stream("PowerPoint Document")
        // Without a readable DocumentAtom the size defaults to a 16:9 slide: 9,144,000 / 5,143,500
        // ≈ 1.778.
        val slideSize = powerPointDocumentStream?.let { extractPowerPointSlideSize(it) } ?: LegacyPowerPointSlideSize(
            widthEmu = 9_144_000L,
            heightEmu = 5_143_500L,
        )
        val slidePreviews = powerPointDocumentStream?.let { extractPowerPointDocumentSlidePreviews(it, limits) }
        if (slidePreviews != null) {
            return PptxPresentation(
                widthEmu = slideSize.widthEmu,
                heightEmu = slideSize.heightEmu,
                slides = slidePreviews.slides.map { it.toLegacyPptxSlide(slideSize) },
                truncated = slidePreviews.truncated,
                warnings = listOf("Legacy binary PowerPoint document uses Fileloom-owned slide text-atom extraction."),
            )
        }
        val preview =
            when {
                powerPointDocumentStream != null ->
                    extractPowerPointDocumentPreviewText(powerPointDocumentStream, limits)
                        ?: if (looksLikePowerPointRecordStream(powerPointDocumentStream)) {
                            LegacyPreviewText(
                                lines = emptyList(),
                                truncated = false,
                                warnings = listOf("Legacy binary PowerPoint document contains no readable slide text."),
                            )
                        } else {
                            extractPreviewText(powerPointDocumentStream, limits, compound = true)
                        }
                            ?: extractPreviewText(file, limits)
                else -> extractPreviewText(file, limits)
            }
        return PptxPresentation(
            widthEmu = slideSize.widthEmu,
            heightEmu = slideSize.heightEmu,
            slides = listOf(preview.toLegacyPptxSlide(slideSize)),
            truncated = preview.truncated,
            warnings = preview.warnings,
        )
    }

    private fun LegacyPreviewText.toLegacyPptxSlide(slideSize: LegacyPowerPointSlideSize): PptxSlide =
        PptxSlide(
            shapes = listOf(
                PptxTextShape(
                    frame = PptxFrame(
                        x = 457_200L,
                        y = 457_200L,
                        width = (slideSize.widthEmu - 914_400L).coerceAtLeast(0L),
                        height = (slideSize.heightEmu - 914_400L).coerceAtLeast(0L),
                    ),
                    paragraphs = lines.map { line ->
                        PptxParagraph(
                            runs = listOf(PptxRun(text = line)),
                        )
                    },
                ),
            ),
        )

    private fun extractPowerPointSlideSize(bytes: ByteArray): LegacyPowerPointSlideSize? =
        scanPowerPointDocumentAtomSlideSize(bytes, start = 0, end = bytes.size, depth = 0)

    private fun scanPowerPointDocumentAtomSlideSize(
        bytes: ByteArray,
        start: Int,
        end: Int,
        depth: Int,
    ): LegacyPowerPointSlideSize? {
        // Caps nesting at 24 levels so a file of deeply nested containers cannot exhaust the
        // stack; past that the size is treated as not found.
        if (depth > 24) return null
        var offset = start
        while (offset + 8 <= end) {
            val options = u16(bytes, offset)
            val recordType = u16(bytes, offset + 2)
            val length = i32(bytes, offset + 4)
            if (length < 0) return null
            val payloadStart = offset + 8
            val payloadEnd = payloadStart + length
            // The first test catches Int overflow when a huge length wraps payloadEnd below
            // payloadStart; the second keeps a child record inside its parent.
            if (payloadEnd < payloadStart || payloadEnd > end) return null
            val version = options and 0x000F
            // DocumentAtom: starts with the slide width and height in master units
            if (recordType == 1001 && payloadStart + 8 <= payloadEnd) {
                val widthMaster = i32(bytes, payloadStart)
                val heightMaster = i32(bytes, payloadStart + 4)
                if (widthMaster > 0 && heightMaster > 0) {
                    return LegacyPowerPointSlideSize(
                        widthEmu = widthMaster * 1_270L,
                        heightEmu = heightMaster * 1_270L,
                    )
                }
            }
            // Version 0xF marks a container record whose payload holds further records
            if (version == 0x000F) {
                scanPowerPointDocumentAtomSlideSize(bytes, payloadStart, payloadEnd, depth + 1)?.let { return it }
            }
            offset = payloadEnd
        }
        return null
    }

    private fun extractPowerPointDocumentSlidePreviews(
        bytes: ByteArray,
        limits: OfficeLiteLimits,
    ): PowerPointSlidePreviews? {
        // The budget never exceeds 500,000 characters, however high limits.maxTextChars is.
        val maxChars = minOf(limits.maxTextChars, 500_000)
        val slideListSlides = mutableListOf<LegacyPreviewText>()
        val slidePartSlides = mutableListOf<LegacyPreviewText>()
        // A one-slot array acts as a mutable character counter shared across recursive calls; each
        // scan gets its own, so both passes get the full budget.
        val slideListChars = IntArray(1)
        val slideListTruncated =
            scanPowerPointSlideListContainers(bytes, 0, bytes.size, 0, maxChars, slideListChars, slideListSlides)
        val slidePartChars = IntArray(1)
        val slidePartTruncated =
            scanPowerPointSlideContainers(bytes, 0, bytes.size, 0, maxChars, slidePartChars, slidePartSlides)
        val slides =
            if (slideListSlides.isNotEmpty()) {
                // Slide-list results take the lead when present; drawing-container text is merged
                // in by slide index.
                mergePowerPointSlidePreviews(slideListSlides, slidePartSlides)
            } else {
                slidePartSlides
            }
        // Returning null lets parseSlides fall back to flat text for the whole stream.
        if (slides.isEmpty()) return null
        return PowerPointSlidePreviews(
            slides = slides,
            truncated = slideListTruncated || slidePartTruncated || slides.any { it.truncated },
        )
    }

    private fun extractPowerPointDocumentPreviewText(bytes: ByteArray, limits: OfficeLiteLimits): LegacyPreviewText? {
        val text = StringBuilder()
        val charsUsed = IntArray(1)
        val truncated =
            scanPowerPointRecords(
                bytes = bytes,
                start = 0,
                end = bytes.size,
                depth = 0,
                maxChars = minOf(limits.maxTextChars, 500_000),
                collectedChars = charsUsed,
                text = text,
            )
        if (text.isEmpty()) return null
        return LegacyPreviewText(
            lines = normalizedLegacyPowerPointLines(text.toString(), minimumLineLength = 1),
            truncated = truncated,
            warnings = listOf("Legacy binary PowerPoint document uses Fileloom-owned text-atom extraction."),
        )
    }

    private fun mergePowerPointSlidePreviews(
        slideListSlides: List<LegacyPreviewText>,
        slidePartSlides: List<LegacyPreviewText>,
    ): List<LegacyPreviewText> {
        val count = maxOf(slideListSlides.size, slidePartSlides.size)
        // Uses the longer list's size so a slide found by only one scan is kept.
        return (0 until count).map { index ->
            val slideList = slideListSlides.getOrNull(index)
            val slidePart = slidePartSlides.getOrNull(index)
            val lines =
                linkedSetOf<String>().apply {
                    // Slide-list lines go in first, and the linked set drops a drawing-text
                    // duplicate while keeping first-seen order.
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

    private fun scanPowerPointSlideListContainers(
        bytes: ByteArray,
        start: Int,
        end: Int,
        depth: Int,
        maxChars: Int,
        collectedChars: IntArray,
        slides: MutableList<LegacyPreviewText>,
    ): Boolean {
        // Unlike the slide-size scan, hitting the depth cap here reports truncation.
        if (depth > 24) return true
        var offset = start
        var truncated = false
        // Once any nested scan reports truncation, no further sibling records are read.
        while (offset + 8 <= end && !truncated) {
            val options = u16(bytes, offset)
            val recordType = u16(bytes, offset + 2)
            val length = i32(bytes, offset + 4)
            // A malformed header stops this level but keeps slides already collected, instead of
            // discarding them.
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
     * The instance is the upper 12 bits of the options word; the low 4 bits are the version.
     */
    private fun powerPointRecordInstance(options: Int): Int = options ushr 4

    private fun scanPowerPointSlideContainers(
        bytes: ByteArray,
        start: Int,
        end: Int,
        depth: Int,
        maxChars: Int,
        collectedChars: IntArray,
        slides: MutableList<LegacyPreviewText>,
    ): Boolean {
        if (depth > 24) return true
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
                    // Stops the scan after this slide when it was cut short or the shared
                    // character budget is spent.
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

}
