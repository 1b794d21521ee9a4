/*
 * Orders BiffSheetRef values by ascending offset using compareValues, so equal offsets compare as
 * equal.
 */
package dev.taltania.fileloom.office.legacy

import dev.taltania.fileloom.office.legacy.LegacyOfficeParser.BiffSheetRef

internal class BiffSheetOffsetComparator : Comparator<BiffSheetRef> {
    override fun compare(
        a: BiffSheetRef,
        b: BiffSheetRef,
    ): Int =
        compareValues(a.offset, b.offset)
}
