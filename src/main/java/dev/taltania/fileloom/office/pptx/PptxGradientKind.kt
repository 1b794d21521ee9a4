/*
 * Selects whether a gradient is linear or radial.
 */
package dev.taltania.fileloom.office.pptx

enum class PptxGradientKind {
    LINEAR,
    RADIAL,
}
