/*
 * Defines four alignment choices: start, center, end and justify.
 */
package dev.taltania.fileloom.office.pptx

enum class PptxAlignment { START, CENTER, END, JUSTIFY }
