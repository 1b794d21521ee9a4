package dev.taltania.fileloom.office.xlsx

/**
 * Horizontal cell alignment. `GENERAL` sets no explicit alignment; the others
 * are explicit start / center / end alignment.
 */
enum class XlsxAlignment {
    /**
     * Default on XlsxCell; sets no alignment, unlike the three explicit values below.
     */
    GENERAL,
    START,
    CENTER,
    END,
}
