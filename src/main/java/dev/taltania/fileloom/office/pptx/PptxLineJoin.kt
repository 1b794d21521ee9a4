/*
 * Three corner join styles for strokes: miter, round or bevel.
 */
package dev.taltania.fileloom.office.pptx

enum class PptxLineJoin {
    MITER,
    ROUND,
    BEVEL,
}
