package dev.taltania.fileloom.office.xlsx

/**
 * 1-based with no zero digit: 1 -> A, 26 -> Z, 27 -> AA. Zero or less gives "".
 */
internal fun xlsxColumnName(columnIndex: Int): String {
    var index = columnIndex
    return buildString {
        while (index > 0) {
            index -= 1
            // Letters are produced least significant first, so each one goes to the front.
            insert(0, ('A'.code + (index % 26)).toChar())
            index /= 26
        }
    }
}
