package dev.taltania.fileloom.office.legacy

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

// Private nested value holders for legacy binary office records, and a byte cursor that reads
// little-endian values and BIFF strings across a list of payload chunks.
class LegacyOfficeParser {

    private data class BiffContinuedPayloads(
        val payloads: List<ByteArray>,
        val nextOffset: Int
    )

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
            // Little-endian: bytes 0x34, 0x12 give 0x1234.
            return first or (second shl 8)
        }

        fun readI32(): Int? {
            val b0 = readByte() ?: return null
            val b1 = readByte() ?: return null
            val b2 = readByte() ?: return null
            val b3 = readByte() ?: return null
            return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
        }

        private fun readByte(): Int? {
            skipEmptyPayloads()
            if (payloadIndex >= payloads.size) return null
            val bytes = payloads[payloadIndex]
            // The byte is masked to 0..255 so that the shifts in readU16 and readI32 do not
            // sign-extend.
            val value = bytes[offset].toInt() and 0xFF
            offset += 1
            return value
        }

        private fun skipBytes(count: Int) {
            repeat(count.coerceAtLeast(0)) {
                if (readByte() == null) return
            }
        }

        // Reads a BIFF unicode string; a payload boundary inside the characters is followed by
        // a new flags byte that selects compressed or UTF-16 characters for the next chunk.
        fun readBiffString(): String? {
            // The length counts characters, not bytes.
            val length = readU16() ?: return null
            val flags = readByte() ?: return null
            val runCount = if ((flags and 8) != 0) readU16() ?: return null else 0
            // A negative size read from the data is treated as 0.
            val extensionLength = if ((flags and 4) != 0) {
                (readI32() ?: return null).coerceAtLeast(0)
            } else {
                0
            }

            val output = StringBuilder()
            var remaining = length
            var wideChars = (flags and 1) != 0
            while (remaining > 0) {
                if (payloadIndex >= payloads.size) return null
                // A payload boundary inside the characters is followed by a fresh flags byte, and
                // only its bit 0 is used to switch between one-byte and two-byte characters.
                if (offset >= payloads[payloadIndex].size) {
                    advancePayload()
                    val continuationFlags = readByte() ?: return null
                    wideChars = (continuationFlags and 0x01) != 0
                    continue
                }
                val bytesPerChar = if (wideChars) 2 else 1
                val available = remainingInPayload() / bytesPerChar
                // With one byte left in UTF-16 mode no whole character fits, so that lone byte is
                // dropped and the next payload's flags byte is read.
                if (available <= 0) {
                    advancePayload()
                    val continuationFlags = readByte() ?: return null
                    wideChars = (continuationFlags and 0x01) != 0
                    continue
                }
                // For example, with 10 characters left in wide mode and 7 bytes left in the
                // payload, 3 characters (6 bytes) are read here.
                val charsToRead = minOf(remaining, available)
                val rawBytes = readBytesInCurrentPayload(charsToRead * bytesPerChar) ?: return null
                output.append(
                    String(
                        rawBytes,
                        if (wideChars) java.nio.charset.StandardCharsets.UTF_16LE else byteStringCharset
                    )
                )
                remaining -= charsToRead
            }
            // Rich-text runs (4 bytes each) and extension data follow the characters and are
            // skipped to leave the cursor on the next field. Skipping stops quietly at the end of
            // the data.
            skipBytes(runCount * 4 + extensionLength)
            return output.toString()
        }

        private fun readBytesInCurrentPayload(count: Int): ByteArray? {
            // An over-long request returns null without moving the offset.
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

    private data class BiffFontStyle(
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
}
