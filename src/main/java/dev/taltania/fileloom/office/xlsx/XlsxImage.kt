/*
 * Describes a picture on a sheet: a start cell with EMU offsets, a size in EMU, an optional end
 * cell with its own offsets, and the raw bytes with an optional content type.
 */
package dev.taltania.fileloom.office.xlsx

data class XlsxImage(
    val rowIndex: Int,
    val columnIndex: Int,
    val rowOffsetEmu: Long = 0,
    val columnOffsetEmu: Long = 0,
    val widthEmu: Long,
    val heightEmu: Long,
    val toRowIndex: Int? = null,
    val toColumnIndex: Int? = null,
    val toRowOffsetEmu: Long = 0,
    val toColumnOffsetEmu: Long = 0,
    val bytes: ByteArray,
    val contentType: String? = null,
) {
    /**
     * A data class's generated equality would compare the ByteArray by reference, so contentEquals
     * is used to let equal byte contents match.
     */
    override fun equals(other: Any?): Boolean = other is XlsxImage &&
        rowIndex == other.rowIndex &&
        columnIndex == other.columnIndex &&
        rowOffsetEmu == other.rowOffsetEmu &&
        columnOffsetEmu == other.columnOffsetEmu &&
        widthEmu == other.widthEmu &&
        heightEmu == other.heightEmu &&
        toRowIndex == other.toRowIndex &&
        toColumnIndex == other.toColumnIndex &&
        toRowOffsetEmu == other.toRowOffsetEmu &&
        toColumnOffsetEmu == other.toColumnOffsetEmu &&
        contentType == other.contentType &&
        bytes.contentEquals(other.bytes)

    /**
     * Hashes the same fields as equals, with contentHashCode for the bytes and 0 for a null end
     * index, so equal images hash alike.
     */
    override fun hashCode(): Int {
        var result = rowIndex
        result = 31 * result + columnIndex
        result = 31 * result + rowOffsetEmu.hashCode()
        result = 31 * result + columnOffsetEmu.hashCode()
        result = 31 * result + widthEmu.hashCode()
        result = 31 * result + heightEmu.hashCode()
        result = 31 * result + (toRowIndex ?: 0)
        result = 31 * result + (toColumnIndex ?: 0)
        result = 31 * result + toRowOffsetEmu.hashCode()
        result = 31 * result + toColumnOffsetEmu.hashCode()
        result = 31 * result + bytes.contentHashCode()
        result = 31 * result + (contentType?.hashCode() ?: 0)
        return result
    }
}
