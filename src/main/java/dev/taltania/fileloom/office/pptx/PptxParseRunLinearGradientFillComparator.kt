/*
 * Orders gradient stops by ascending position, so stops read out of order come back sorted.
 */
package dev.taltania.fileloom.office.pptx

class PptxParseRunLinearGradientFillComparator<T> : Comparator<PptxGradientStop> {
    override fun compare(a: PptxGradientStop, b: PptxGradientStop): Int = compareValues(a.position, b.position)
}
