package dev.taltania.fileloom.office.ooxml

/** One `Relationship` of a part's `_rels/NAME.rels`; target is as written, unresolved. */
data class OoxmlRelationship(
    val id: String,
    val type: String,
    val target: String,
)
