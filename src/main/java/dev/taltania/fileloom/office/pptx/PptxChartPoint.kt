/*
 * One chart data point, a label and value with an optional x value.
 */
package dev.taltania.fileloom.office.pptx

data class PptxChartPoint(
    val label: String,
    val value: Double,
    val xValue: Double? = null,
)
