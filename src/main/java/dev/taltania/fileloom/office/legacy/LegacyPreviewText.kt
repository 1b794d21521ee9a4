/*
 * Carries preview lines, whether output was cut short, and warnings.
 */
package dev.taltania.fileloom.office.legacy

internal data class LegacyPreviewText(
    val lines: List<String>,
    val truncated: Boolean,
    val warnings: List<String>,
)
