/*
 * Exposes a non-null BiffWorkbookStyles receiver as a bound (Int) -> Any? reference to colorRgb.
 * Calling it with a color index returns that receiver's colorRgb result.
 */
package dev.taltania.fileloom.office.legacy

import dev.taltania.fileloom.office.legacy.LegacyOfficeParser.BiffWorkbookStyles
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PreviewCellColorRgbRef(receiver: Any) :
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
