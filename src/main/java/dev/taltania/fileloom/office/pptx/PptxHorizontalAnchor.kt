/*
 * Two horizontal anchor choices for PPTX content: start edge or center.
 */
package dev.taltania.fileloom.office.pptx

enum class PptxHorizontalAnchor {
    START,
    CENTER,
}
