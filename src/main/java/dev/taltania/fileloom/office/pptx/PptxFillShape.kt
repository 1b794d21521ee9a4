/*
 * Immutable PptxShape value that groups a shape's frame, transform, fill choices, stroke, preset
 * or custom geometry, and shadow settings.
 */
package dev.taltania.fileloom.office.pptx

data class PptxFillShape(
    override val frame: PptxFrame,
    override val transform: PptxTransform = PptxTransform.Identity,
    val fillColorRgb: String?,
    val fillGradient: PptxLinearGradientFill? = null,
    val fillPicture: PptxPictureFill? = null,
    val stroke: PptxStroke? = null,
    val geometry: PptxGeometry = PptxGeometry.RECT,
    val geometryAdjustments: PptxGeometryAdjustments = PptxGeometryAdjustments.Empty,
    val customGeometry: PptxCustomGeometry? = null,
    val shadow: PptxOuterShadow? = null,
) : PptxShape
