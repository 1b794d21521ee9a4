/*
 * Groups chart points under a series name, which may be null.
 */
package dev.taltania.fileloom.office.pptx

data class PptxChartSeries(
    val name: String?,
    val points: List<PptxChartPoint>,
)
