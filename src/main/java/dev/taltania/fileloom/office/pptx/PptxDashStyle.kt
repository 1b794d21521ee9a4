/*
 * Lists six named dash patterns for drawing a line, including solid.
 */
package dev.taltania.fileloom.office.pptx

enum class PptxDashStyle {
    SOLID,
    DASH,
    LARGE_DASH,
    DOT,
    DASH_DOT,
    LARGE_DASH_DOT,
}
