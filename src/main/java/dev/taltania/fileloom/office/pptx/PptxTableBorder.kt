/*
 * Models one table cell edge as either explicitly absent or drawn with a given stroke.
 */
package dev.taltania.fileloom.office.pptx

sealed interface PptxTableBorder {
    data object None : PptxTableBorder

    data class Stroke(
        val stroke: PptxStroke,
    ) : PptxTableBorder
}
