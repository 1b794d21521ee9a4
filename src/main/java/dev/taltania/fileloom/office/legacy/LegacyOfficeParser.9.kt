package dev.taltania.fileloom.office.legacy

import java.time.LocalDate
import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToLong

// Helpers that strip, split and render BIFF number and date/time format codes.
internal class LegacyOfficeParser {

    /**
     * Removes quoted text and escaped characters so their letters are not read as format tokens.
     */
    private fun stripBiffFormatLiterals(formatCode: String): String =
        formatCode
            .replace(Regex("\"[^\"]*\""), "")
            .replace(Regex("\\\\."), "")

    private fun biffFormatSectionForNumber(
        formatCode: String?,
        number: Double,
    ): String {
        val sections = formatCode.orEmpty().split(';')
        return when {
            // Negative numbers use the second section and zero uses the third. Both fall back to
            // the first section when missing.
            number < 0.0 -> sections.getOrNull(1) ?: sections.firstOrNull().orEmpty()
            number == 0.0 -> sections.getOrNull(2) ?: sections.firstOrNull().orEmpty()
            else -> sections.firstOrNull().orEmpty()
        }
    }

    private fun applyBiffPercentAffixes(
        formattedNumber: String,
        formatSection: String,
    ): String = applyBiffVisibleAffixes(formattedNumber, formatSection, fallbackSuffix = "%")

    private fun applyBiffVisibleAffixes(
        formattedNumber: String,
        formatSection: String,
        fallbackSuffix: String = "",
    ): String {
        // 0, # and ? are digit placeholders. A section with none of them is pure literal text. If
        // nothing visible remains, the number is shown with the fallback suffix.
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
        // A leading '-' or wrapping parentheses already mark the value as negative.
        return prefix.contains('-') || (prefix.contains('(') && suffix.contains(')'))
    }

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
        // Bare affix characters are ignored here. Affixes are kept only when they contain quoted
        // or escaped text.
        if (!hasBiffQuotedOrEscapedLiteral(prefix) && !hasBiffQuotedOrEscapedLiteral(suffix)) {
            return formattedNumber
        }
        return biffVisibleLiteralText(prefix) + formattedNumber + biffVisibleLiteralText(suffix)
    }

    private fun hasBiffQuotedOrEscapedLiteral(text: String): Boolean = text.any { it == '"' || it == '\\' }

    private fun biffVisibleLiteralText(formatText: String): String {
        val text = StringBuilder()
        var index = 0
        while (index < formatText.length) {
            when (val char = formatText[index]) {
                '"' -> {
                    // Text up to the closing quote is copied without the quotes. An unterminated
                    // quote consumes the rest.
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
                    // A trailing lone backslash is dropped.
                    index += 2
                }

                // Fill ('*') and padding ('_') directives consume the following character.
                '*', '_' -> {
                    index += 2
                }

                '[' -> {
                    // Bracketed content such as colors or [h] is never visible text.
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

    private fun formatExcelDateSerial(
        number: Double,
        dateMode1904: Boolean,
    ): String? {
        if (!number.isFinite()) return null
        // toLong truncates the time-of-day fraction, so only the day is used.
        val serial = number.toLong()
        return if (dateMode1904) {
            if (number < 0) return null
            // Serial 0 is 1904-01-01.
            LocalDate.of(1904, 1, 1).plusDays(serial).toString()
        } else {
            if (number < 1) return null
            // Serials after 59 account for the nonexistent 1900-02-29 of the 1900 date system.
            val adjusted = if (serial > 59) serial - 1 else serial
            // Serial 1 is 1900-01-01. Serials 59 and 60 both render as 1900-02-28, and 61 is
            // 1900-03-01.
            LocalDate.of(1899, 12, 31).plusDays(adjusted).toString()
        }
    }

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
        // A serial outside the date range still yields the time part when the code has time
        // tokens.
        val datePart = formatExcelDateSerial(number, dateMode1904) ?: return if (hasTime) {
            formatExcelTimeSerial(number, formatCode)
        } else {
            null
        }
        if (!hasTime) return datePart
        val timePart = formatExcelTimeSerial(number, formatCode) ?: return datePart
        return "$datePart $timePart"
    }

    private fun formatExcelTimeSerial(
        number: Double,
        formatCode: String,
    ): String? {
        if (!number.isFinite() || number < 0) return null
        // Only the first section is read, and quoted or escaped letters are removed first so they
        // are not mistaken for h, m or s tokens. Lowercasing makes AM/PM and a/p match.
        val code = stripBiffFormatLiterals(formatCode).substringBefore(';').lowercase(Locale.US)
        val hasElapsedHour = Regex("\\[\\s*h{1,2}\\s*\\]").containsMatchIn(code)
        // The excluded neighbours stop this from matching inside words or inside [h], which is
        // handled separately.
        val hourMatch = Regex("(^|[^a-z\\[])(h{1,2})([^a-z\\]]|$)").find(code)
        val hasHour = hasElapsedHour || hourMatch != null
        val hasSecond = Regex("(^|[^a-z])s{1,2}([^a-z]|$)").containsMatchIn(code)
        val secondDecimals = fractionalSecondDigits(code)
        val secondScale = decimalScale(secondDecimals)
        // With [h] the whole serial counts, so 1.5 gives 129600 s (36 h); otherwise only the
        // fraction counts, giving 43200 s (12 h).
        val totalSeconds = if (hasElapsedHour) number * 86_400.0 else (number - floor(number)) * 86_400.0
        // Rounding happens once at the chosen precision before the split, so 59.9996 s at 3 digits
        // carries into the next minute instead of showing 60.
        val scaledSeconds = (totalSeconds * secondScale).roundToLong()
        val wholeSeconds = scaledSeconds / secondScale
        val scaledRemainder = (scaledSeconds % secondScale).toInt()
        val second = (wholeSeconds % 60).toInt()
        val minute = ((wholeSeconds / 60) % 60).toInt()
        val hasMeridian = code.contains("am/pm") || code.contains("a/p")
        if (!hasHour) {
            // Without hours or seconds, a lone m cannot be read as minutes, so no time text is
            // produced.
            if (!hasSecond) return null
            val minuteWidth = Regex("(^|[^a-z])(m{1,2})([^a-z]|$)").find(code)?.groups?.get(2)?.value?.length ?: 2
            val minuteText = minute.toString().padStart(minuteWidth.coerceAtLeast(1), '0')
            return minuteText + ":" + formatSecond(second, scaledRemainder, secondDecimals)
        }

        // Elapsed hours are not wrapped at 24.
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
                // Hour 0 and hour 12 both display as 12 on a 12-hour clock.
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
     * Capped at 3 digits, so "ss.0000" renders milliseconds.
     */
    private fun fractionalSecondDigits(formatCode: String): Int =
        Regex("s{1,2}\\.([0#]+)").find(formatCode)
            ?.groups
            ?.get(1)
            ?.value
            ?.length
            ?.coerceAtMost(3)
            ?: 0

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
        // For example, a remainder of 5 with 2 digits renders as ".05".
        val fraction = scaledRemainder.toString().padStart(fractionalDigits, '0')
        return "$wholeSecond.$fraction"
    }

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
        val packedValue =
            if ((raw and 0x02) != 0) {
                (raw shr 2).toDouble()
            } else {
                // The low two flag bits are cleared and the 30 value bits become the top of a
                // double whose lower 32 bits are zero, so only coarse-precision doubles survive.
                Double.fromBits(((raw.toLong() and 0xFFFFFFFCL) shl 32))
            }

        // For example, raw = (1234 shl 2) or 0x03 decodes to 1234 / 100 = 12.34.
        return if ((raw and 0x01) != 0) packedValue / 100.0 else packedValue
    }
}
