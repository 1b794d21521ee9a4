/*
 * Document family that detectKind maps each supported extension to.
 */
package dev.taltania.fileloom.office

enum class OfficeLiteKind {
    WORD,
    SHEET,
    SLIDES,
}
