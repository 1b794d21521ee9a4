package dev.taltania.fileloom.office.legacy

import dev.taltania.fileloom.office.xlsx.XlsxAlignment
import dev.taltania.fileloom.office.xlsx.XlsxCellBorder
import dev.taltania.fileloom.office.xlsx.XlsxCellBorders
import dev.taltania.fileloom.office.xlsx.XlsxCellFormat
import dev.taltania.fileloom.office.xlsx.XlsxImage
import dev.taltania.fileloom.office.xlsx.XlsxShape
import dev.taltania.fileloom.office.xlsx.XlsxVerticalAlignment

object LegacyOfficeParser {
    internal data class BiffSheetRef(
        val name: String,
        val offset: Int,
        val hidden: Boolean,
        val isWorksheet: Boolean,
    )

    private data class BiffWorkbookStyles(
        val customFormats: Map<Int, String>,
        val fontStyles: List<BiffFontStyle>,
        val xfStyles: List<BiffXfStyle>,
        val paletteColors: Map<Int, String>,
    ) {
        fun formatCodeForXf(xfIndex: Int): String? {
            val xfStyle = xfStyles.getOrNull(xfIndex) ?: return null
            // A format code defined in the workbook wins over the built-in code with the same
            // index.
            return customFormats[xfStyle.formatIndex] ?: builtInBiffFormatCode(xfStyle.formatIndex)
        }

        fun alignmentForXf(xfIndex: Int): XlsxAlignment {
            return xfStyles.getOrNull(xfIndex)?.alignment ?: XlsxAlignment.GENERAL
        }

        fun hasVisibleFormattingForXf(xfIndex: Int): Boolean {
            val xfStyle = xfStyles.getOrNull(xfIndex) ?: return false
            // Only fill and borders count here. Font color, bold or alignment alone do not make a
            // cell visibly formatted.
            return xfStyle.fillForegroundIndex != null || xfStyle.borders.hasAny
        }

        fun cellFormatForXf(xfIndex: Int): XlsxCellFormat? {
            val xfStyle = xfStyles.getOrNull(xfIndex) ?: return null
            // Null when the XF has neither a fill nor a border, so callers get no format object
            // rather than an empty one. An XF index that is out of range also gives null.
            return XlsxCellFormat(fillColor = xfStyle.fillForegroundIndex?.let(::colorRgb), borders = xfStyle.borders.toXlsxBorders(::colorRgb)).takeIf { it.hasVisibleFormatting }
        }

        fun previewCell(
            text: String,
            xfIndex: Int,
            isNumeric: Boolean = false,
        ): BiffCellPreview {
            val fontStyle = fontStyleForXf(xfIndex)
            val xfStyle = xfStyles.getOrNull(xfIndex)
            // An unknown XF index still yields a preview with defaults: general alignment, bottom
            // vertical alignment, not bold or italic, and no borders.
            return BiffCellPreview(
                value = text,
                isNumeric = isNumeric,
                styleAlignment = alignmentForXf(xfIndex),
                verticalAlignment = xfStyle?.verticalAlignment ?: XlsxVerticalAlignment.BOTTOM,
                isBold = fontStyle?.isBold ?: false,
                isItalic = fontStyle?.isItalic ?: false,
                fontSizePx = fontStyle?.fontSizePoints,
                textColor = fontStyle?.colorIndex?.let(::colorRgb),
                backgroundColor = xfStyle?.fillForegroundIndex?.let(::colorRgb),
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
            // For example, font index 6 reads fontStyles[5], while 3 reads fontStyles[3].
            return fontStyles.getOrNull(actualIndex)
        }

        /**
         * Workbook palette entries override the built-in indexed colors for the same index.
         */
        private fun colorRgb(colorIndex: Int): String = paletteColors[colorIndex] ?: biffIndexedColorRgb(colorIndex)
    }

    private data class BiffWorksheetDrawings(
        val images: List<XlsxImage>,
        val shapes: List<XlsxShape>,
    )
}
