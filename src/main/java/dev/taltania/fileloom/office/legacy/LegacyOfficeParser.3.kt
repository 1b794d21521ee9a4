package dev.taltania.fileloom.office.legacy

import dev.taltania.fileloom.office.docx.DocxBlock
import dev.taltania.fileloom.office.docx.DocxParagraph
import dev.taltania.fileloom.office.docx.DocxTable
import dev.taltania.fileloom.office.docx.DocxTableCell
import dev.taltania.fileloom.office.docx.DocxTableRow
import dev.taltania.fileloom.office.docx.DocxTextRun
import java.nio.charset.StandardCharsets

// Turns raw text from legacy Office binaries into readable lines: picks the best decoding of
// byte text, scores it, detects mojibake, recognises script ranges, strips field codes and
// builds Word blocks, printable-ASCII runs and spreadsheet rows.
object LegacyOfficeParser {
    private const val LEGACY_FALLBACK_PARAGRAPH = "Legacy Office document"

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

    private fun legacyWordTextRangeLines(bytes: ByteArray): List<String> {
        val utf16Lines = normalizedLegacyWordLines(String(bytes, StandardCharsets.UTF_16LE), minimumLineLength = 1)
        val byteLines = normalizedLegacyWordLines(decodeLegacyByteText(bytes), minimumLineLength = 1)
        // Byte decoding wins whenever UTF-16 yields only the fallback paragraph, even if the byte
        // lines are also the fallback.
        if (utf16Lines.isLegacyFallbackOnly()) return byteLines
        // Otherwise byte decoding is chosen only when it has real lines, the bytes lack the zero
        // high bytes of UTF-16, and some line has at least two readable letters.
        if (!byteLines.isLegacyFallbackOnly() &&
            bytes.looksLikeSingleByteLegacyText() &&
            byteLines.hasReadableDecodedText()
        ) {
            return byteLines
        }
        return utf16Lines
    }

    private fun ByteArray.looksLikeSingleByteLegacyText(): Boolean {
        if (isEmpty()) return false
        val oddZeroBytes =
            indices.count { index ->
                index % 2 == 1 && this[index] == 0.toByte()
            }
        val oddSlots = size / 2
        // Treated as single-byte text when fewer than a quarter of odd offsets hold zero. With 10
        // bytes there are 5 odd slots, so 1 zero passes (4 < 5) but 2 do not (8 < 5 is false). A
        // one-byte array has no odd slot and always passes.
        return oddSlots == 0 || oddZeroBytes * 4 < oddSlots
    }

    private fun List<String>.hasReadableDecodedText(): Boolean =
        any { line ->
            line.count { char ->
                char in 'A'..'Z' ||
                    char in 'a'..'z' ||
                    char.isLegacyStrongDecodedText() ||
                    char.isLegacyCyrillicText()
            } >= 2
        }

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
        // An alternative must beat the default by more than 6 points, so small score differences
        // keep the default decoding.
        return if (scoreLegacyDecodedText(best) > defaultScore + 6) best else defaultText
    }

    private fun scoreLegacyDecodedText(text: String): Int =
        text.sumOf { char ->
            when {
                // Branch order matters because the first match wins. Cyrillic scores 7, not the
                // generic letter score of 3, because it is tested earlier.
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

    private fun String.looksLikeLegacyMojibake(): Boolean {
        val suspicious =
            count { char ->
                char == '\uFFFD' ||
                    char in '\u0080'..'\u00A0' ||
                    char in '\u00A0'..'\u00FF'
            }
        // Two suspicious characters are enough on their own. Shorter text also qualifies when at
        // least a third of it is suspicious. The floor of 1 keeps an empty string from counting as
        // mojibake.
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
            if (line.contains('\uE000')) {
                val row =
                    line
                        .split('\uE000')
                        .map { cell -> cell.trim() }
                        .filter { cell -> cell.isNotEmpty() }
                        .map { cell ->
                            DocxTableCell(
                                listOf(DocxParagraph(listOf(DocxTextRun(cell)))),
                            )
                        }
                // A row whose cells are all blank is skipped without closing the current table.
                if (row.isNotEmpty()) {
                    tableRows += DocxTableRow(row)
                }
            } else {
                // A plain line ends the table, so only consecutive row lines share one table.
                flushTable()
                blocks += DocxParagraph(listOf(DocxTextRun(line)))
            }
        }
        // Emits a table that runs to the last line.
        flushTable()
        return blocks
    }

    private fun StringBuilder.appendPrintableAscii(bytes: ByteArray) {
        val text = String(bytes, StandardCharsets.ISO_8859_1)
        printableAscii.findAll(text).forEach { match ->
            append(match.value).append('\n')
        }
    }

    private fun StringBuilder.appendUtf16LeText(bytes: ByteArray) {
        // Fewer than 4 bytes hold at most one UTF-16 character and are skipped.
        if (bytes.size < 4) return
        // Drops a trailing odd byte so no half code unit is decoded.
        val trimmed = bytes.copyOf(bytes.size - (bytes.size % 2))
        val text = String(trimmed, StandardCharsets.UTF_16LE)
        printableAscii.findAll(text).forEach { match ->
            append(match.value).append('\n')
        }
    }

    private fun splitSpreadsheetLine(line: String): List<String> {
        val parts =
            when {
                // Tabs take precedence, so a line with both tabs and commas splits only on tabs.
                line.contains('\t') -> line.split('\t')
                line.contains(',') -> line.split(',')
                else -> listOf(line)
            }
        return parts
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .ifEmpty { listOf(line) }
    }
}
