/*
 * Orders chart points by their idx, the first element of each pair.
 */
package dev.taltania.fileloom.office.pptx

class PptxParseRunChartNumberPointsComparator<T> : Comparator<Pair<Int, *>> {
    override fun compare(a: Pair<Int, *>, b: Pair<Int, *>): Int = compareValues(a.first, b.first)
}
