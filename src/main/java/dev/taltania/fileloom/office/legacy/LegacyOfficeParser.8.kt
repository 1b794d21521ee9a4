package dev.taltania.fileloom.office.legacy

import java.nio.charset.Charset
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToLong

object LegacyOfficeParser {

    // Routines that read BIFF string records and render legacy number cells as display text,
    // covering percent, currency, date, scientific, fraction and decimal formats.
    private fun parseBiff2Label(
        bytes: ByteArray,
        start: Int,
        end: Int,
        byteStringCharset: Charset
    ): String? {
        if (start >= end) return null
        // The length is a single unsigned byte, so a label holds at most 255 bytes. A label that
        // runs past end yields null instead of a truncated string.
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
            // A negative extension size is treated as zero, so it can never move the cursor
            // backwards.
            extensionSize = i32(bytes, cursor).coerceAtLeast(0)
            cursor += 4
        }
        val isUtf16 = flags and 0x01 != 0
        // charCount counts characters, not bytes. UTF-16 text takes two bytes per character, so 5
        // characters span 10 bytes.
        val byteCount = charCount * if (isUtf16) 2 else 1
        if (cursor + byteCount > end) return null
        val text = if (isUtf16) {
            String(bytes.copyOfRange(cursor, cursor + byteCount), Charsets.UTF_16LE)
        } else {
            String(bytes.copyOfRange(cursor, cursor + byteCount), byteStringCharset)
        }
        cursor += byteCount
        // The rich-text runs count as four bytes each and the extension block as its declared
        // size. Both are skipped without being read, and the cursor is clamped to end so an
        // oversized trailer cannot push the next offset past the record.
        cursor += richTextRuns * 4 + extensionSize
        return ParsedBiffString(text, cursor.coerceAtMost(end))
    }

    private fun formatLegacyNumber(
        number: Double,
        formatCode: String? = null,
        dateMode1904: Boolean = false
    ): String {
        // Order matters here because several checks can match one code. A code with both '%' and
        // '$' is formatted as a percent. A date code whose serial cannot be rendered returns null
        // and falls through to the numeric formats below.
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
        // Integral finite values print without ".0", so 3.0 shows as "3".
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

    private fun hasBiffDateToken(formatCode: String): Boolean {
        // Quoted literals and backslash-escaped characters are removed first, so a 'd' inside
        // "\"days\"" is not taken as a date token.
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

        // Runs of one or two h's or s's count, and only when no other letter touches them. An "h"
        // inside a word therefore does not mark a time format.
        return normalized.contains(Regex("(^|[^a-z])h{1,2}([^a-z]|$)")) ||
            normalized.contains(Regex("(^|[^a-z])s{1,2}([^a-z]|$)"))
    }

    private fun isBiffPercentFormat(formatCode: String): Boolean {
        if (formatCode.isBlank()) return false
        val normalized = stripBiffFormatLiterals(formatCode)
        return normalized.contains('%')
    }

    private fun isBiffCurrencyFormat(formatCode: String): Boolean {
        if (formatCode.isBlank()) return false
        val normalized = stripBiffFormatLiterals(formatCode)
        return normalized.contains('$')
    }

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
            formatted + "%"
        } else {
            applyBiffPercentAffixes(formatted, formatSection)
        }
    }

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
            // With no format section, the minus sign is moved in front of the dollar sign: -5
            // prints as "-$5.00" style output rather than "$-5.00".
            if (number < 0.0 && formatted.startsWith("-")) {
                "-$" + formatted.drop(1)
            } else {
                "$" + formatted
            }
        } else {
            applyBiffVisibleAffixes(formatted, formatSection)
        }
    }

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
        // A second section containing both parentheses shows negatives as the absolute value in
        // parentheses. For example, -5 with "0.00;(0.00)" gives "(5.00)".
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

    private fun formatExcelScientificNumber(number: Double, formatCode: String): String {
        if (!number.isFinite()) return number.toString()
        val normalized = stripBiffFormatLiterals(formatCode).substringBefore(';')
        val mantissaPattern = normalized.substringBefore('E').substringBefore('e')
        val decimalPlaces = decimalPlaces(mantissaPattern)
        val pattern = "%." + decimalPlaces + "E"
        // The mantissa digits after '.' set the precision. With "0.00E+00", 12345 formats as
        // "1.23E+04".
        return String.format(Locale.US, pattern, number)
    }

    private fun formatExcelFractionNumber(number: Double, formatCode: String): String {
        if (!number.isFinite()) return number.toString()
        val maxDenominator = maxFractionDenominator(formatCode)
        val negative = number < 0.0
        val absoluteValue = abs(number)
        val whole = floor(absoluteValue).toLong()
        val fraction = absoluteValue - whole

        if (fraction < 1e-10) {
            return signedWholeNumber(whole, negative)
        }

        var bestNumerator = 0
        var bestDenominator = 1
        var bestError = Double.MAX_VALUE
        // Scans every denominator up to the limit. Because the comparison is strict, the smallest
        // denominator wins when errors tie. For 0.3333 with "# ?/?", the best match is 1/3.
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
        // Rounding can reach a whole unit, for example 0.9999 rounding to 9/9, so the value is
        // shown as the next whole number instead of "0 9/9".
        if (bestNumerator == bestDenominator) {
            return signedWholeNumber(whole + 1, negative)
        }

        // Reduces the result, so 6/8 would print as 3/4.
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

    private fun maxFractionDenominator(formatCode: String): Int {
        val normalized = stripBiffFormatLiterals(formatCode).substringBefore(';')
        val digits = Regex("\\?+/(\\?+)")
            .find(normalized)
            ?.groupValues
            ?.getOrNull(1)
            ?.length
            ?: 1
        // The number of '?' after the slash sets the limit: "?/??" allows up to 99, and four or
        // more allows at most 9999. If no fraction pattern is found, the limit is 9.
        return (10.0.pow(digits.coerceIn(1, 4)).toInt() - 1).coerceAtLeast(1)
    }

    private fun signedWholeNumber(value: Long, negative: Boolean): String {
        return if (negative && value != 0L) "-$value" else value.toString()
    }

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

    private fun percentDecimalPlaces(formatCode: String): Int {
        val normalized = stripBiffFormatLiterals(formatCode)
        val percentIndex = normalized.indexOf('%').takeIf { it >= 0 } ?: normalized.length
        // Only digits before the '%' count. "0.0%" gives 1 place, so 0.125 renders as "12.5".
        return decimalPlaces(normalized.substring(0, percentIndex))
    }

    private fun decimalPlacesBeforeSuffix(formatCode: String, suffix: Char): Int {
        val normalized = stripBiffFormatLiterals(formatCode).substringBefore(';')
        val suffixIndex = normalized.indexOf(suffix).takeIf { it >= 0 } ?: 0
        return decimalPlaces(normalized.substring(suffixIndex + 1))
    }

    private fun decimalPlaces(pattern: String): Int {
        val firstSection = pattern.substringBefore(';')
        // The last '.' is used, and both '0' and '#' after it count as places. "#,##0.00" gives 2,
        // and a pattern with no '.' gives 0.
        val decimalIndex = firstSection.lastIndexOf('.')
        if (decimalIndex < 0) return 0
        return firstSection.substring(decimalIndex + 1).count { it == '0' || it == '#' }
    }

    private fun usesThousandsGrouping(formatCode: String): Boolean {
        // Only the first section is checked, so a comma that appears only in the negative section
        // does not turn on grouping.
        return stripBiffFormatLiterals(formatCode).substringBefore(';').contains(',')
    }
}
