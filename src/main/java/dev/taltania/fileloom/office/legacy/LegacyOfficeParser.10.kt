package dev.taltania.fileloom.office.legacy

import dev.taltania.fileloom.office.OfficeLiteLimits
import dev.taltania.fileloom.office.docx.DocxBlock
import dev.taltania.fileloom.office.docx.DocxTable
import dev.taltania.fileloom.office.docx.DocxTableRow
import dev.taltania.fileloom.office.xlsx.XlsxAlignment
import dev.taltania.fileloom.office.xlsx.XlsxCellBorders
import dev.taltania.fileloom.office.xlsx.XlsxImage
import dev.taltania.fileloom.office.xlsx.XlsxShape
import dev.taltania.fileloom.office.xlsx.XlsxVerticalAlignment
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import kotlin.jvm.internal.Ref

object LegacyOfficeParser {
    private fun formatLegacyBoolErr(value: Int, error: Boolean): String {
        return if (error) {
            // Unknown error codes fall back to "#ERR" plus the decimal code, so 0x2B becomes
            // "#ERR43".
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
            // Any nonzero value reads as TRUE.
            if (value == 0) "FALSE" else "TRUE"
        }
    }

    private fun flushSlide(
        currentSlideStarted: Ref.BooleanRef,
        currentText: Ref.ObjectRef<StringBuilder>,
        slides: MutableList<LegacyPreviewText>,
        truncated: Ref.BooleanRef,
    ) {
        // A started slide is emitted even with no text. The state is reset afterwards, so each
        // slide is flushed once.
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

    private fun Sequence<String>.splitOnNul(): Sequence<String> = flatMap { it.splitToSequence('\u0000') }

    private fun String.collapseHorizontalWhitespace(): String {
        // Tabs are kept. Other horizontal whitespace runs collapse to a single space.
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
            // The rows are copied before clear(), so the emitted table keeps its rows while this
            // list is reused for the next table.
            blocks += DocxTable(toList())
            clear()
        }
    }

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
        if (recordId == 0xF007) {
            val image = parseBiffBseImage(payload, start, end) ?: return
            // The per-image cap and the running total are checked together. An image that would
            // break either is skipped, but smaller later images may still fit. The total counts
            // only images that were kept.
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
        // The first blip parsed wins, and later nested records cannot replace it.
        if (nestedImage.element == null) {
            nestedImage.element = parseBiffBlipImage(payload, recordId, start, end)
        }
    }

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
        if (recordId != 0xF004) {
            return
        }
        val parsed = parseBiffShapeImageRef(payload, start, end)
        val anchor = parsed.anchor ?: return
        // Anchors whose last row or column comes before the first are ignored.
        if (anchor.lastRow < anchor.firstRow || anchor.lastColumn < anchor.firstColumn) {
            return
        }
        // Anchor indexes are shifted up by one, so firstColumn 0 becomes column 1.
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
            // Shapes without a blip get a white fill, a black outline and a 9525 EMU (0.75 pt)
            // line.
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
            // A property or anchor that fails to parse leaves the previously captured value in
            // place.
            0xF00B -> parseBiffBlipDisplayProperty(payload, options, start, end)?.let { blipIndex.element = it }
            0xF010 -> parseBiffClientAnchor(payload, start, end)?.let { anchor.element = it }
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
        // Writes are capped by both the remaining budget and the bytes left in the payload. For
        // example, a budget of 10, payload size 8 and start 3 writes 5 and leaves a budget of 5.
        val count = minOf(remainingChars.element, payload.size - start)
        textBytes.write(payload, start, count)
        remainingChars.element -= count
    }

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

    private data class BiffCellBorderIndexes(
        val left: Int? = null,
        val right: Int? = null,
        val top: Int? = null,
        val bottom: Int? = null,
    ) {
        val hasAny: Boolean
            get() = left != null || right != null || top != null || bottom != null
    }
}
