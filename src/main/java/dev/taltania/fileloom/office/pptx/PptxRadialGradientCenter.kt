package dev.taltania.fileloom.office.pptx

/** Anchor corner or center of a radial gradient. */
enum class PptxRadialGradientCenter {
    /**
     * CENTER is the only anchor that is not a corner.
     */
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER,
}
