package dev.taltania.fileloom.office.docx

/** Inline-level content inside a paragraph or table cell. */
sealed interface DocxInline
