package dev.taltania.fileloom.office.legacy

import dev.taltania.fileloom.office.OfficeLiteLimits
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import kotlin.math.min

object LegacyOfficeParser {
    private fun scanPowerPointSlideListWithText(
        bytes: ByteArray,
        start: Int,
        end: Int,
        depth: Int,
        maxChars: Int,
        collectedChars: IntArray,
        slides: MutableList<LegacyPreviewText>,
    ): Boolean {
        // Going past the depth cap counts as truncation, so the preview reports missing content
        // rather than silently dropping it.
        if (depth > 24) {
            return true
        }
        var offset = start
        var truncated = false
        var currentText = StringBuilder()
        var currentSlideStarted = false
        // The current truncated flag is read at flush time. Only the slide open when the budget or
        // depth cap ran out is marked truncated.
        fun flushSlide() {
            if (!currentSlideStarted) {
                return
            }
            val text = currentText.toString()
            currentText = StringBuilder()
            currentSlideStarted = false
            // Lines are deduplicated within one slide only and capped at 500 per slide.
            val slideLines = normalizedLegacyPowerPointLines(text, minimumLineLength = 1).flatMap(::splitLegacyLine)
                .map(::trimLegacyLine)
                .filter { line -> line.length >= 1 }
                .distinct()
                .take(500)
                .toList()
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
            // A negative size or a payload that wraps or passes the parent's end stops this level,
            // keeping what was already collected.
            if (size < 0) break
            val payloadStart = offset + 8
            val payloadEnd = payloadStart + size
            if (payloadEnd < payloadStart || payloadEnd > end) break
            // Record type 1011 starts the text of the next slide.
            if (recordType == 1011) {
                flushSlide()
                currentSlideStarted = true
            } else {
                val recordVersion = options and 0x0f
                val isContainer = recordVersion == 0x0f
                // A container's children are scanned from its payload. An atom is passed with
                // start at its own header, so the inner scan reads it as a single record and only
                // text atoms add text.
                truncated = when {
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
        // The last slide has no following 1011 record, so it is flushed here.
        flushSlide()
        return truncated
    }

    private fun scanPowerPointRecords(
        bytes: ByteArray,
        start: Int,
        end: Int,
        depth: Int,
        maxChars: Int,
        collectedChars: IntArray,
        text: StringBuilder,
    ): Boolean {
        if (depth > 24) {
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
                    4000 -> bytes.copyOfRange(payloadStart, payloadEnd).toString(StandardCharsets.UTF_16LE)
                    4008 -> decodeLegacyByteText(bytes.copyOfRange(payloadStart, payloadEnd))
                    4026 -> decodePowerPointCString(bytes.copyOfRange(payloadStart, payloadEnd))
                    else -> null
                }
                if (atomText != null && atomText.isNotBlank()) {
                    // collectedChars is a one-element array so that all recursion levels share one
                    // budget. For example, with maxChars 100, 95 collected and a 10-char atom, 5
                    // chars are kept and truncated is set.
                    val remaining = maxChars - collectedChars[0]
                    if (remaining <= 0) {
                        truncated = true
                    } else {
                        val accepted = atomText.take(remaining)
                        // The newline separator is not charged against the budget.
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

    // Notes, main master and handout containers, plus master or notes text lists, are skipped.
    private fun isPowerPointNonSlideTextContainer(recordType: Int, options: Int): Boolean =
        when (recordType) {
            1008,
            1016,
            4041,
            -> true
            // Record 4080 is scanned only when its instance is 0.
            4080 -> powerPointRecordInstance(options) != 0
            else -> false
        }

    /**
     * This checks at most the first four headers. A type-0, size-0 header ends the walk, and the
     * stream counts as records if at least one header fit.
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

    private fun decodePowerPointCString(bytes: ByteArray): String {
        val utf16 = bytes.toString(StandardCharsets.UTF_16LE)
        val byteText = decodeLegacyByteText(bytes)
        val utf16Lines = normalizedLegacyPowerPointLines(utf16)
        val byteLines = normalizedLegacyPowerPointLines(byteText)
        // UTF-16 is the default reading. Bytes are used when UTF-16 yields only fallback text, or
        // when they look single-byte and decode to readable lines.
        if (isLegacyFallbackOnly(utf16Lines)) return byteText
        if (!isLegacyFallbackOnly(byteLines) && looksLikeSingleByteLegacyText(bytes) && hasReadableDecodedText(byteLines)) {
            return byteText
        }
        return utf16
    }

    private fun extractCompoundPreviewText(
        file: File,
        limits: OfficeLiteLimits,
        streamNames: List<String>,
    ): LegacyPreviewText? {
        // A missing compound file or missing streams give null. Found streams are joined with
        // newlines so text does not run across stream boundaries.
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

    private fun openCompound(file: File, limits: OfficeLiteLimits): CompoundBinaryFile? =
        CompoundBinaryFile.open(
            sourceFile = file,
            maxStreamBytes = min(limits.maxXmlPartBytes, 2_000_000),
        )

    private fun CompoundBinaryFile.firstStream(vararg names: String): ByteArray? =
        names.firstNotNullOfOrNull { name -> stream(name) }

    private fun CompoundBinaryFile?.wordTableStreams(wordDocumentBytes: ByteArray): List<ByteArray> {
        if (this == null) {
            return emptyList()
        }
        // fWhichTblStm selects the 1Table stream.
        val flags = u16(wordDocumentBytes, 10)
        // If the preferred table stream is absent, the other one is still tried.
        val preferredTable = if (flags and 0x0200 != 0) "1Table" else "0Table"
        val fallbackTable = if (preferredTable == "1Table") "0Table" else "1Table"
        return listOf(preferredTable, fallbackTable).mapNotNull { name -> this.stream(name) }
    }

    private fun extractWordDocumentPreviewText(
        bytes: ByteArray,
        tableStreams: List<ByteArray>,
        limits: OfficeLiteLimits,
    ): LegacyPreviewText? {
        // 0xA5EC identifies a binary Word FIB.
        if (u16(bytes, 0) != 42476) {
            return null
        }
        // The first table stream that yields piece-table text wins. Otherwise the fcMin..fcMac
        // byte range is used.
        for (table in tableStreams) {
            extractWordPieceTablePreviewText(bytes, table, limits)?.let { return it }
        }
        val fcMin = i32(bytes, 24)
        val fcMac = i32(bytes, 28)
        if (fcMin >= 0 && fcMin < fcMac && fcMac <= bytes.size) {
            val rangeLimit = min(limits.maxXmlPartBytes, 500_000)
            // The range is capped at min(maxXmlPartBytes, 500,000) bytes. For example, fcMin 1024
            // and fcMac 900,000 give limitedMac 501,024, and the result is marked truncated.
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

    private fun extractWordPieceTablePreviewText(
        documentBytes: ByteArray,
        tableBytes: ByteArray,
        limits: OfficeLiteLimits,
    ): LegacyPreviewText? {
        // Field 33 of the FIB holds fcClx/lcbClx.
        val clxRange = wordFibFieldRange(documentBytes, 33) ?: return null
        // The whole CLX must lie inside the table stream.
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
            val size = u16(tableBytes, offset + 1)
            offset += 3 + size
        }
        // The Pcdt header is a 0x02 byte followed by a 4-byte PlcPcd size.
        if (offset + 5 > clxEnd || tableBytes[offset].toInt() != 0x02) {
            return null
        }
        val pcdSize = i32(tableBytes, offset + 1)
        val pcdStart = offset + 5
        val pcdEnd = pcdStart + pcdSize
        // PlcPcd holds n+1 four-byte CPs and n eight-byte PCDs, so its size is 4 + 12n. For
        // example, 2 pieces take 28 bytes, and 16 is the minimum for one piece.
        if (pcdSize < 16 || pcdEnd > clxEnd || ((pcdSize - 4) % 12) != 0) {
            return null
        }
        val pieceCount = (pcdSize - 4) / 12
        val cpStart = pcdStart
        // The PCDs start after the n+1 CPs.
        val pcdBase = cpStart + ((pieceCount + 1) * 4)
        val text = StringBuilder()
        val maxChars = min(limits.maxTextChars, 500_000)
        var collectedChars = 0
        var truncated = false
        for (index in 0 until pieceCount) {
            val pieceStartCp = i32(tableBytes, cpStart + index * 4)
            val pieceEndCp = i32(tableBytes, cpStart + (index + 1) * 4)
            val charCount = pieceEndCp - pieceStartCp
            // Empty or reversed pieces are skipped.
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
            // For example, fcWord 0x40000800 is 8-bit text at offset 0x800 / 2 = 1024.
            val fileOffset = if (isUnicode) fcWord else (fcWord and 0x3fffffff) / 2
            if (fileOffset < 0 || fileOffset >= documentBytes.size) {
                return null
            }
            val byteLength = charCount * if (isUnicode) 2 else 1
            val end = fileOffset + byteLength
            // This rejects an end that wrapped or passed the document. Any out-of-range piece
            // discards the whole piece table.
            if (end < fileOffset || end > documentBytes.size) {
                return null
            }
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
        // Returning null lets the caller fall back to the fcMin..fcMac range.
        if (text.isEmpty()) {
            return null
        }
        return LegacyPreviewText(
            lines = normalizedLegacyWordLines(text.toString(), minimumLineLength = 1),
            truncated = truncated,
            warnings = listOf("Legacy binary Word document uses Fileloom-owned CLX piece-table extraction."),
        )
    }

    private fun wordFibFieldRange(bytes: ByteArray, fieldIndex: Int): IntRange? {
        // The 32-byte FibBase is followed by the csw, cslw and cbRgFcLcb counted blocks.
        var offset = 32
        if (offset + 2 > bytes.size) return null
        val csw = u16(bytes, offset)
        offset += 2 + csw * 2
        if (offset + 2 > bytes.size) return null
        val cslw = u16(bytes, offset)
        offset += 2 + cslw * 4
        if (offset + 2 > bytes.size) return null
        val cbRgFcLcb = u16(bytes, offset)
        offset += 2
        if (fieldIndex >= cbRgFcLcb) return null
        val fieldOffset = offset + fieldIndex * 8
        if (fieldOffset + 8 > bytes.size) return null
        val start = i32(bytes, fieldOffset)
        val length = i32(bytes, fieldOffset + 4)
        // A zero or negative length means the field is absent.
        if (start < 0 || length <= 0) return null
        val endExclusive = start + length
        if (endExclusive < start) return null
        return start until endExclusive
    }

    private fun extractPreviewText(file: File, limits: OfficeLiteLimits): LegacyPreviewText {
        // Only the first min(maxXmlPartBytes, 500,000) bytes are read. A longer file is reported
        // as truncated.
        val maxBytes = min(
            file.length(),
            min(limits.maxXmlPartBytes, 500_000).toLong(),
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

    private fun extractPreviewText(
        bytes: ByteArray,
        limits: OfficeLiteLimits,
        compound: Boolean,
        truncatedBySize: Boolean = bytes.size >= min(limits.maxXmlPartBytes, 500_000),
    ): LegacyPreviewText {
        // Both printable-ASCII and UTF-16LE scans are kept, because legacy text may be stored
        // either way.
        val raw = buildString {
            appendPrintableAscii(bytes)
            append('\n')
            appendUtf16LeText(bytes)
        }
        val parsedLines = normalizedLegacyLines(raw)
        return LegacyPreviewText(
            lines = parsedLines,
            truncated = truncatedBySize || parsedLines.size >= 2000,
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
     * The result is never empty: with no line of the minimum length, a single placeholder line is
     * returned.
     */
    private fun normalizedLegacyLines(rawText: String, minimumLineLength: Int = 2, deduplicate: Boolean = true): List<String> =
        rawText
            .lineSequence()
            .flatMap { line -> splitLegacyLine(line) }
            .map(::trimLegacyLine)
            .filter { line -> isLegacyLineLongEnough(minimumLineLength, line) }
            .let { lines -> if (deduplicate) lines.distinct() else lines }
            .take(2000)
            .toList()
            .ifEmpty { listOf("Legacy Office document") }

    private fun normalizedLegacyWordLines(rawText: String, minimumLineLength: Int): List<String> {
        // Word control characters are mapped before splitting. Cell marks become U+E000, vertical
        // tab, page break and CR become newlines, the non-breaking hyphen becomes '-', the
        // optional hyphen is dropped, and the no-break space becomes a space.
        val stripped = visibleLegacyWordFieldText(rawText)
            .replace('\u0007', '\ue000')
            .replace('\u000b', '\n')
            .replace('\u000c', '\n')
            .replace('\u001e', '-')
            .replace("\u001f", "")
            .replace('\u00a0', ' ')
            .replace('\r', '\n')
        // Duplicates are kept so repeated paragraphs stay in document order.
        return normalizedLegacyLines(stripped, minimumLineLength = minimumLineLength, deduplicate = false)
    }
}
