/*
 * Lists the three autofit choices a text body can take.
 */
package dev.taltania.fileloom.office.pptx

enum class PptxTextAutofit {
    NONE,
    NORMAL,
    SHAPE,
}
