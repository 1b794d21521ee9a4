/*
 * Exercises OoxmlPackage on small zips written to a temp folder. It covers target resolution, XML
 * reading with local and namespaced attribute names, relationship lookup and absent parts. It also
 * covers the byte-size, depth, node-count, malformed-XML and DOCTYPE failures.
 */
package dev.taltania.fileloom.office

import dev.taltania.fileloom.office.ooxml.OoxmlPackage
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class OoxmlPackageTest {
    @TempDir
    lateinit var dir: File

    private fun open(parts: Map<String, Any>, limits: OfficeLiteLimits = OfficeLiteLimits()) =
        OoxmlPackage(writePackage(dir, "p.zip", parts), limits)

    @Test
    fun `targets resolve against the source part's folder or the root`() {
        open(mapOf("a.xml" to "<a/>")).use { pkg ->
            assertEquals("xl/media/image1.png", pkg.resolveTarget("xl/drawings/drawing1.xml", "../media/image1.png"))
            // The "./" segment is dropped, so the target lands in the source part's own folder.
            assertEquals("word/media/a.png", pkg.resolveTarget("word/document.xml", "./media/a.png"))
            assertEquals("ppt/slides/slide1.xml", pkg.resolveTarget("ppt/presentation.xml", "/ppt/slides/slide1.xml"))
        }
    }

    @Test
    fun `parts read as XML with attributes by local and namespaced name`() {
        open(
            mapOf(
                "word/document.xml" to "<w:d xmlns:w=\"urn:w\" xmlns:r=\"$RelationshipNamespace\"><w:b r:embed=\"rId1\" plain=\"x\">hi</w:b></w:d>",
                "word/_rels/document.xml.rels" to relationships(Triple("rId1", "image", "media/a.png")),
            ),
        ).use { pkg ->
            val b = pkg.readXml("word/document.xml")!!.child("b")!!
            // The r:embed attribute is found both by its local name and by namespace plus local
            // name, while the un-namespaced plain attribute is found by its local name.
            assertEquals(listOf("rId1", "rId1", "x", "hi"), listOf(b.attr("embed"), b.attr(RelationshipNamespace, "embed"), b.attr("plain"), b.text))
            assertEquals("media/a.png", pkg.relationships("word/document.xml")["rId1"]?.target)
            // A part with no _rels part gives an empty map, and an absent part reads as null
            // rather than throwing.
            assertEquals(emptyMap(), pkg.relationships("word/styles.xml"))
            assertNull(pkg.readXml("word/styles.xml"))
        }
    }

    @Test
    fun `limits, malformed XML and DOCTYPE throw`() {
        // Five nested elements meet maxXmlDepth 4: the fifth start sees a stack of 4 and throws.
        val deep = "<a>".repeat(5) + "</a>".repeat(5)
        open(mapOf("deep.xml" to deep, "bad.xml" to "<a><b></a>", "dtd.xml" to "<!DOCTYPE a [<!ENTITY e \"x\">]><a>&e;</a>"), OfficeLiteLimits(maxXmlDepth = 4)).use { pkg ->
            assertFailsWith<OfficeLiteException> { pkg.readXml("deep.xml") }
            assertFailsWith<OfficeLiteException> { pkg.readXml("bad.xml") }
            assertFailsWith<OfficeLiteException> { pkg.readXml("dtd.xml") }
        }
        // wide.xml holds four elements, one past maxXmlNodes 3.
        open(mapOf("wide.xml" to "<a><b/><b/><b/></a>", "big.bin" to ByteArray(10)), OfficeLiteLimits(maxXmlNodes = 3)).use { pkg ->
            assertFailsWith<OfficeLiteException> { pkg.readXml("wide.xml") }
            // readBytes reads up to maxBytes + 1 bytes, so 10 bytes fail at a limit of 9 and pass
            // at exactly 10.
            assertFailsWith<OfficeLiteException> { pkg.readBytes("big.bin", 9) }
            assertEquals(10, pkg.readBytes("big.bin", 10)?.size)
        }
    }
}
