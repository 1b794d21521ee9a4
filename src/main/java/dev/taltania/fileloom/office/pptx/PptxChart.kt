/*
 * Describes a chart shape placed by a frame and a transform that defaults to identity, with one
 * point list plus optional named series.
 */
package dev.taltania.fileloom.office.pptx

data class PptxChart(
    override val frame: PptxFrame,
    override val transform: PptxTransform = PptxTransform.Identity,
    val type: PptxChartType,
    val title: String? = null,
    val seriesName: String? = null,
    val points: List<PptxChartPoint>,
    val series: List<PptxChartSeries> = emptyList(),
) : PptxShape
