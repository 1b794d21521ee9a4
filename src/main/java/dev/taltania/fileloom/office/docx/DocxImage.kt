/*
 * Carries an embedded image's raw bytes, its width and height in EMU, and an optional content
 * type.
 */
package dev.taltania.fileloom.office.docx

/** An image embedded in a paragraph or cell. */
data class DocxImage(
    val bytes: ByteArray,
    val widthEmu: Long,
    val heightEmu: Long,
    val contentType: String? = null,
) : DocxInline {
    /**
     * Byte arrays are compared by content rather than by reference, so two separately decoded
     * copies of the same image are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is DocxImage && bytes.contentEquals(other.bytes) &&
            widthEmu == other.widthEmu && heightEmu == other.heightEmu && contentType == other.contentType

    /**
     * Mixes in only the bytes and width, which equal images always share, so it stays consistent
     * with equals.
     */
    override fun hashCode(): Int = bytes.contentHashCode() * 31 + widthEmu.hashCode()
}
