/*
 * Holds the parsed block list along with a truncation flag and warnings, and builds a plain-text
 * rendering from those blocks the first time it is read.
 */
package dev.taltania.fileloom.office.docx

import kotlin.LazyThreadSafetyMode

data class DocxDocument(
    val blocks: List<DocxBlock>,
    val truncated: Boolean = false,
    val warnings: List<String> = emptyList(),
) {
    /** Best-effort plain text; table cells are tab-separated, one row per line. */
    val plainText: String by lazy(LazyThreadSafetyMode.NONE) {
        // Computed once and without locking. Each paragraph becomes one line, and each table row
        // becomes one line of tab-joined cells whose paragraphs are joined by spaces.
        buildString {
            blocks.forEach { block ->
                when (block) {
                    is DocxParagraph -> appendLine(block.text)
                    is DocxTable -> block.rows.forEach { row ->
                        appendLine(row.cells.joinToString("\t") { cell ->
                            cell.paragraphs.joinToString(" ") { it.text }
                        })
                    }
                }
            }
        }
    }
}
