/*
 * Models one parsed XML element, with lookups over its direct children, a path of names, or the
 * whole subtree.
 */
package dev.taltania.fileloom.office.ooxml

/** A parsed XML element with namespace-aware attributes, child elements and text. */
class XmlNode internal constructor(
    val name: String,
    val attributes: Map<String, String>,
) {
    internal val mutableChildren = ArrayList<XmlNode>(4)
    internal var textBuilder: StringBuilder? = null
    val children: List<XmlNode> get() = mutableChildren
    val text: String get() = textBuilder?.toString().orEmpty()
    fun attr(name: String) = attributes[name]
    /**
     * Looks up the key {namespaceUri}localName, so namespaced attributes must be stored under that
     * form.
     */
    fun attr(namespaceUri: String, localName: String) = attributes["{$namespaceUri}$localName"]
    fun child(name: String) = mutableChildren.firstOrNull { it.name == name }
    fun children(name: String) = mutableChildren.filter { it.name == name }
    /**
     * Each step takes the first matching child; a missing step yields null, and an empty path
     * returns this node.
     */
    fun descendant(vararg path: String) = path.fold<String, XmlNode?>(this) { node, nodeName -> node?.child(nodeName) }
    /**
     * Searches depth-first, finishing each child's subtree before checking the next sibling.
     */
    fun firstDescendant(name: String): XmlNode? {
        for (child in mutableChildren) {
            if (child.name == name) return child
            child.firstDescendant(name)?.let { return it }
        }
        return null
    }
}
