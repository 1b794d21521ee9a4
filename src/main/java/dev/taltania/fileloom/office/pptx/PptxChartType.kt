/*
 * Names the five chart kinds: bar, line, pie, area and scatter.
 */
package dev.taltania.fileloom.office.pptx

enum class PptxChartType { BAR, LINE, PIE, AREA, SCATTER }
