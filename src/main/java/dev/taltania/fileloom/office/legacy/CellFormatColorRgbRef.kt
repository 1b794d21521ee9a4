/*
 * Wraps a BiffWorkbookStyles receiver as a bound one-argument reference to colorRgb. Invoking it
 * with a color index forwards to that method, and the receiver must be a BiffWorkbookStyles.
 */
package dev.taltania.fileloom.office.legacy

import dev.taltania.fileloom.office.legacy.LegacyOfficeParser.BiffWorkbookStyles
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CellFormatColorRgbRef(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        BiffWorkbookStyles::class.java,
        "colorRgb",
        "colorRgb(I)Ljava/lang/String;",
        0,
    ),
    (Int) -> Any? {
    override fun invoke(colorIndex: Int): String? =
        (receiver as BiffWorkbookStyles).colorRgb(colorIndex)
}
