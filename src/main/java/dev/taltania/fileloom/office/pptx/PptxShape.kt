/*
 * Shared contract for slide shapes: each exposes a frame and a transform.
 */
package dev.taltania.fileloom.office.pptx

sealed interface PptxShape {
    val frame: PptxFrame
    val transform: PptxTransform
}
