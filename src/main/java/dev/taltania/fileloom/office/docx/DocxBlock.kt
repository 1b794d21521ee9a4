package dev.taltania.fileloom.office.docx

/** Block-level content in a parsed DOCX. */
sealed interface DocxBlock
