/*
 * Three cap styles for stroke ends: flat, round or square.
 */
package dev.taltania.fileloom.office.pptx

enum class PptxLineCap {
    FLAT,
    ROUND,
    SQUARE,
}
