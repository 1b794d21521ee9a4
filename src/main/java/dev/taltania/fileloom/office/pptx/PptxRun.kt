package dev.taltania.fileloom.office.pptx

/** Run-level PPTX paragraph part. */
data class PptxRun(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strikethrough: Boolean = false,
    val superscript: Boolean = false,
    val subscript: Boolean = false,
    val fontSizeHundredths: Int? = null,
    val colorRgb: String? = null,
    val fontFamily: String? = null,
)
