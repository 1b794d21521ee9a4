/*
 * Immutable line shape: a frame and transform from PptxShape, plus a required stroke, optional
 * arrowheads, geometry and shadow.
 */
package dev.taltania.fileloom.office.pptx

/**
 * A null arrow means that end has no arrowhead; geometry defaults to LINE with no adjustments.
 */
data class PptxLine(
    override val frame: PptxFrame,
    override val transform: PptxTransform = PptxTransform.Identity,
    val stroke: PptxStroke,
    val startArrow: PptxLineArrow? = null,
    val endArrow: PptxLineArrow? = null,
    val geometry: PptxGeometry = PptxGeometry.LINE,
    val geometryAdjustments: PptxGeometryAdjustments = PptxGeometryAdjustments.Empty,
    val shadow: PptxOuterShadow? = null,
) : PptxShape
