/*
 * Four horizontal alignment options that a parsed DOCX paragraph can carry.
 */
package dev.taltania.fileloom.office.docx

enum class DocxAlignment { START, CENTER, END, JUSTIFY }
