package dev.taltania.fileloom.office.pptx

/**
 * Three stroke end styles; no value is picked as a default here.
 */
internal enum class PptxLineCap {
    FLAT,
    ROUND,
    SQUARE,
}
