/*
 * Models each drawing step of a custom shape outline as one case of a sealed type, so a when over
 * them can be exhaustive.
 */
package dev.taltania.fileloom.office.pptx

sealed interface PptxCustomGeometryCommand {
    data class MoveTo(val point: PptxCustomGeometryPoint) : PptxCustomGeometryCommand
    data class LineTo(val point: PptxCustomGeometryPoint) : PptxCustomGeometryCommand
    data class QuadTo(
        val control: PptxCustomGeometryPoint,
        val end: PptxCustomGeometryPoint,
    ) : PptxCustomGeometryCommand

    data class CubicTo(
        val control1: PptxCustomGeometryPoint,
        val control2: PptxCustomGeometryPoint,
        val end: PptxCustomGeometryPoint,
    ) : PptxCustomGeometryCommand

    /**
     * Unlike the other commands, this one carries no point: it holds only two radii and the start
     * and sweep angles in degrees.
     */
    data class ArcTo(
        val widthRadius: Long,
        val heightRadius: Long,
        val startAngleDegrees: Float,
        val sweepAngleDegrees: Float,
    ) : PptxCustomGeometryCommand

    data object Close : PptxCustomGeometryCommand
}
