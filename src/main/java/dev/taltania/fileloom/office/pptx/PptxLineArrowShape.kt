/*
 * Five arrowhead shapes that a PptxLineArrow can select.
 */
package dev.taltania.fileloom.office.pptx

enum class PptxLineArrowShape {
    TRIANGLE,
    STEALTH,
    OPEN,
    DIAMOND,
    OVAL,
}
