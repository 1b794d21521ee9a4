package dev.taltania.fileloom.office.ooxml

import dev.taltania.fileloom.office.OfficeLiteException
import dev.taltania.fileloom.office.OfficeLiteLimits
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * An OOXML package: the zip file's parts, read by part name ("word/document.xml") within
 * [limits]. A file that is not a zip throws [OfficeLiteException].
 */
class OoxmlPackage(file: File, private val limits: OfficeLiteLimits) : Closeable {
    private val zip: ZipFile =
        try {
            ZipFile(file)
        } catch (e: IOException) {
            throw OfficeLiteException("Not an OOXML package: ${file.name}")
        }

    /** The part parsed as XML; null when the part is absent. */
    fun readXml(partName: String): XmlNode? {
        val bytes = readBytes(partName, limits.maxXmlPartBytes) ?: return null
        return XmlTreeReader.read(bytes, partName, limits)
    }

    /** The part's bytes; null when absent, [OfficeLiteException] past [maxBytes]. */
    fun readBytes(partName: String, maxBytes: Int): ByteArray? =
        withPartStream(partName) { input ->
            val bytes = input.readNBytes(maxBytes.coerceAtMost(Int.MAX_VALUE - 1) + 1)
            if (bytes.size > maxBytes) throw OfficeLiteException("Part too large: $partName")
            bytes
        }

    /** Runs [block] over the part's stream and closes it; null when the part is absent. */
    fun <T> withPartStream(partName: String, block: (InputStream) -> T): T? {
        val entry = zip.getEntry(partName) ?: return null
        return zip.getInputStream(entry).use(block)
    }

    /** The relationships of [partName] by id, from its `_rels/NAME.rels`; empty when none. */
    fun relationships(partName: String): Map<String, OoxmlRelationship> {
        val folder = partName.substringBeforeLast('/', "")
        val relsPart = (if (folder.isEmpty()) "" else "$folder/") + "_rels/" + partName.substringAfterLast('/') + ".rels"
        val rels = readXml(relsPart) ?: return emptyMap()
        return rels.children("Relationship").mapNotNull { rel ->
            val id = rel.attr("Id") ?: return@mapNotNull null
            id to OoxmlRelationship(id, rel.attr("Type").orEmpty(), rel.attr("Target").orEmpty())
        }.toMap()
    }

    /**
     * Resolves [target] against the folder of [sourcePart]: "../media/image1.png" from
     * "xl/drawings/drawing1.xml" is "xl/media/image1.png"; a target starting with "/" is taken
     * from the package root.
     */
    fun resolveTarget(sourcePart: String, target: String): String {
        val path = if (target.startsWith("/")) target else sourcePart.substringBeforeLast('/', "") + "/" + target
        val segments = ArrayList<String>()
        for (segment in path.split('/')) {
            when (segment) {
                "", "." -> Unit
                ".." -> if (segments.isNotEmpty()) segments.removeAt(segments.size - 1)
                else -> segments.add(segment)
            }
        }
        return segments.joinToString("/")
    }

    override fun close() = zip.close()
}
