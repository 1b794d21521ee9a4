package dev.taltania.fileloom.office.ooxml

import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/** SAX parsers for package parts: namespace-aware, with DOCTYPE and external entities refused. */
object SecureSax {
    private val factory: SAXParserFactory =
        SAXParserFactory.newInstance().apply {
            isNamespaceAware = true
            isXIncludeAware = false
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        }

    fun newParser(): SAXParser = synchronized(factory) { factory.newSAXParser() }
}

/** Base of every SAX handler over package parts; an external entity is refused, never fetched. */
abstract class SecureSaxHandler : DefaultHandler() {
    override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
        throw SAXException("External entity refused: $systemId")
}
