/*
 * Vertical placement choices for text in a PptxTextShape, which defaults to TOP.
 */
package dev.taltania.fileloom.office.pptx

enum class PptxVerticalAnchor {
    TOP,
    CENTER,
    BOTTOM,
}
