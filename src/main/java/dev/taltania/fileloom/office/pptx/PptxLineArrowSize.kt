/*
 * Three relative sizes, used for both width and length of a PptxLineArrow.
 */
package dev.taltania.fileloom.office.pptx

enum class PptxLineArrowSize {
    SMALL,
    MEDIUM,
    LARGE,
}
