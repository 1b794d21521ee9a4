/*
 * Pins how detectKind maps new and legacy Word, sheet and slides extensions to the three kinds,
 * and that it gives null for no extension, an empty extension or an unlisted one.
 */
package dev.taltania.fileloom.office

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class OfficeLiteKindTest {
    @Test
    fun `detectKind names each group and nothing else`() {
        assertEquals(OfficeLiteKind.WORD, OfficeLite.detectKind("report.docx"))
        assertEquals(OfficeLiteKind.WORD, OfficeLite.detectKind("old.doc"))
        assertEquals(OfficeLiteKind.SHEET, OfficeLite.detectKind("budget.xlsm"))
        assertEquals(OfficeLiteKind.SHEET, OfficeLite.detectKind("budget.xls"))
        assertEquals(OfficeLiteKind.SLIDES, OfficeLite.detectKind("deck.ppsx"))
        assertEquals(OfficeLiteKind.SLIDES, OfficeLite.detectKind("deck.pot"))
        // An upper-case extension maps the same as a lower-case one.
        assertEquals(OfficeLiteKind.WORD, OfficeLite.detectKind("Notes.DOCX"))
        assertNull(OfficeLite.detectKind("README"))
        // A name ending in a dot has an empty extension and gives null.
        assertNull(OfficeLite.detectKind("trailing."))
        assertNull(OfficeLite.detectKind("notes.odt"))
    }
}
