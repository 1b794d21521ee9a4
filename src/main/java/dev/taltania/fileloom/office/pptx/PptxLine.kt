package dev.taltania.fileloom.office.pptx

/**
 * Overrides frame and transform from PptxShape; transform defaults to identity, and both
 * arrowheads default to null.
 */
internal data class PptxLine(
    override val frame: PptxFrame,
    override val transform: PptxTransform = PptxTransform.identity,
    val stroke: PptxStroke,
    val startArrow: PptxLineArrow? = null,
    val endArrow: PptxLineArrow? = null,
    val geometry: PptxGeometry = PptxGeometry.LINE,
    val geometryAdjustments: PptxGeometryAdjustments = PptxGeometryAdjustments.empty,
    val shadow: PptxOuterShadow? = null,
) : PptxShape
