/*
 * A shape's position and size, each stored as a Long Emu value.
 */
package dev.taltania.fileloom.office.pptx

data class PptxFrame(
    val xEmu: Long,
    val yEmu: Long,
    val widthEmu: Long,
    val heightEmu: Long,
)
