package dev.taltania.fileloom.office.pptx

/**
 * Only START and CENTER are declared; there is no end-aligned option.
 */
internal enum class PptxHorizontalAnchor {
    START,
    CENTER,
}
