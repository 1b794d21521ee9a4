/*
 * Holds ordered drawing commands with a width and height, either of which may be null.
 */
package dev.taltania.fileloom.office.pptx

data class PptxCustomGeometryPath(
    val width: Long?,
    val height: Long?,
    val commands: List<PptxCustomGeometryCommand>,
)
