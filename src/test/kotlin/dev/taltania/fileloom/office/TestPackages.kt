package dev.taltania.fileloom.office

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Writes a zip package of [parts], each a String of XML or a ByteArray, into [dir]. */
fun writePackage(dir: File, name: String, parts: Map<String, Any>): File {
    val file = File(dir, name)
    ZipOutputStream(file.outputStream()).use { zip ->
        for ((partName, content) in parts) {
            zip.putNextEntry(ZipEntry(partName))
            zip.write(if (content is ByteArray) content else content.toString().toByteArray())
            zip.closeEntry()
        }
    }
    return file
}

/** A package relationships part: each triple is id, type (after the officeDocument namespace) and target. */
fun relationships(vararg items: Triple<String, String, String>): String =
    "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">" +
        items.joinToString("") { (id, type, target) ->
            "<Relationship Id=\"$id\" Type=\"$RelationshipNamespace/$type\" Target=\"$target\"/>"
        } + "</Relationships>"

/** A legacy test file from src/test/resources/legacy. */
fun legacyResource(name: String): File = File(requireNotNull(object {}.javaClass.getResource("/legacy/$name")).toURI())

const val RelationshipNamespace = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"

/** Namespace declarations for DrawingML, relationships and PresentationML. */
const val DrawingNamespaces =
    "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" " +
        "xmlns:r=\"$RelationshipNamespace\" " +
        "xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\""

/** Smallest valid PNG: one pixel. */
val OnePixelPng: ByteArray = java.util.Base64.getDecoder().decode(
    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC",
)
