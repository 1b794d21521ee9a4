/*
 * Holds one text-bearing slide shape as an immutable value: the frame and transform it shares with
 * PptxShape, its paragraphs, and optional fill, outline, geometry, text layout and shadow.
 */
package dev.taltania.fileloom.office.pptx

/**
 * Only frame and paragraphs are required; the defaults give an unrotated rectangle with no fill
 * set and wrapped top-start text.
 */
data class PptxTextShape(
    override val frame: PptxFrame,
    override val transform: PptxTransform = PptxTransform.Identity,
    val paragraphs: List<PptxParagraph>,
    val fillColorRgb: String? = null,
    val fillGradient: PptxLinearGradientFill? = null,
    val fillPicture: PptxPictureFill? = null,
    val stroke: PptxStroke? = null,
    val geometry: PptxGeometry = PptxGeometry.RECT,
    val geometryAdjustments: PptxGeometryAdjustments = PptxGeometryAdjustments.Empty,
    val customGeometry: PptxCustomGeometry? = null,
    val verticalAnchor: PptxVerticalAnchor = PptxVerticalAnchor.TOP,
    val horizontalAnchor: PptxHorizontalAnchor = PptxHorizontalAnchor.START,
    val textInsets: PptxTextInsets = PptxTextInsets.Default,
    val wrapText: Boolean = true,
    val autoFit: PptxTextAutofit = PptxTextAutofit.NONE,
    val shadow: PptxOuterShadow? = null,
) : PptxShape
