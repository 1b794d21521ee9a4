/*
 * Named integer adjustments for a shape's geometry; Empty holds none.
 */
package dev.taltania.fileloom.office.pptx

data class PptxGeometryAdjustments(
    val values: Map<String, Int> = emptyMap(),
) {
    /**
     * Returns null when there is no entry for the name.
     */
    fun value(name: String): Int? = values[name]

    companion object {
        val Empty = PptxGeometryAdjustments()
    }
}
