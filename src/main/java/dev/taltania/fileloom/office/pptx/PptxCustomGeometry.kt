/*
 * Holds a custom geometry as an ordered list of paths.
 */
package dev.taltania.fileloom.office.pptx

data class PptxCustomGeometry(val paths: List<PptxCustomGeometryPath>)
