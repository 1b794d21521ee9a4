/*
 * Orders map entries with pair keys by the second Int component and ignores the first.
 */
package dev.taltania.fileloom.office.legacy

import kotlin.Pair

class PreviewKeySecondComparator : Comparator<Map.Entry<Pair<*, Int>, *>> {
    override fun compare(
        a: Map.Entry<Pair<*, Int>, *>,
        b: Map.Entry<Pair<*, Int>, *>,
    ): Int =
        compareValues(a.key.second, b.key.second)
}
