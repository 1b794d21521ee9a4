/*
 * Holds one x and y coordinate pair as Long values for the drawing commands.
 */
package dev.taltania.fileloom.office.pptx

data class PptxCustomGeometryPoint(
    val x: Long,
    val y: Long,
)
