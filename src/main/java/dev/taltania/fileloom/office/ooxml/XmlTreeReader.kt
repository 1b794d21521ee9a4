package dev.taltania.fileloom.office.ooxml

import dev.taltania.fileloom.office.OfficeLiteException
import dev.taltania.fileloom.office.OfficeLiteLimits
import java.io.ByteArrayInputStream
import org.xml.sax.Attributes
import org.xml.sax.SAXException

/**
 * Reads one XML part into an [XmlNode] tree. Element names are local names; each attribute is
 * keyed by its local name and, when namespaced, also as "{namespaceUri}localName". Text is
 * collected per element. An mc:AlternateContent gives way to the children of its mc:Fallback, as
 * a reader of the 2007 markup alone takes it. Past [OfficeLiteLimits.maxXmlNodes] or
 * [OfficeLiteLimits.maxXmlDepth], and for malformed XML, it throws [OfficeLiteException];
 * OoxmlPackage.readXml has already held the part to [OfficeLiteLimits.maxXmlPartBytes].
 */
internal object XmlTreeReader {
    fun read(bytes: ByteArray, partName: String, limits: OfficeLiteLimits): XmlNode {
        val handler = TreeHandler(limits)
        try {
            SecureSax.newParser().parse(ByteArrayInputStream(bytes), handler)
        } catch (e: SAXException) {
            throw OfficeLiteException("Malformed XML in $partName: ${e.message}")
        }
        return handler.root ?: throw OfficeLiteException("Empty XML part: $partName")
    }

    private class TreeHandler(private val limits: OfficeLiteLimits) : SecureSaxHandler() {
        var root: XmlNode? = null
        private val stack = ArrayList<XmlNode>()
        private var nodeCount = 0

        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
            if (++nodeCount > limits.maxXmlNodes) throw SAXException("more than ${limits.maxXmlNodes} nodes")
            if (stack.size >= limits.maxXmlDepth) throw SAXException("deeper than ${limits.maxXmlDepth} levels")
            val values = HashMap<String, String>(attributes.length * 2)
            for (i in 0 until attributes.length) {
                val local = attributes.getLocalName(i).ifEmpty { attributes.getQName(i) }
                val namespace = attributes.getURI(i)
                values[local] = attributes.getValue(i)
                if (namespace.isNotEmpty()) values["{$namespace}$local"] = attributes.getValue(i)
            }
            val node = XmlNode(localName?.ifEmpty { null } ?: qName.orEmpty(), values)
            stack.lastOrNull()?.mutableChildren?.add(node) ?: run { root = node }
            stack.add(node)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            val node = stack.removeAt(stack.size - 1)
            if (uri != MarkupCompatibility || localName != "AlternateContent") return
            val siblings = stack.lastOrNull()?.mutableChildren ?: return
            siblings.removeAt(siblings.size - 1)
            siblings.addAll(node.child("Fallback")?.children.orEmpty())
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            val node = stack.lastOrNull() ?: return
            val builder = node.textBuilder ?: StringBuilder().also { node.textBuilder = it }
            builder.appendRange(ch, start, start + length)
        }
    }

    private const val MarkupCompatibility = "http://schemas.openxmlformats.org/markup-compatibility/2006"
}
