/*
 * Maps a file name's extension to a document family and hands a file to the matching parser.
 * Legacy binary extensions go to LegacyOfficeParser, and all others go to DocxParser, XlsxParser
 * or PptxParser. Each parse call takes one OfficeLiteLimits and passes it unchanged to whichever
 * parser it picks.
 */
package dev.taltania.fileloom.office

import dev.taltania.fileloom.office.docx.DocxDocument
import dev.taltania.fileloom.office.docx.DocxParser
import dev.taltania.fileloom.office.legacy.LegacyOfficeParser
import dev.taltania.fileloom.office.pptx.PptxParser
import dev.taltania.fileloom.office.pptx.PptxPresentation
import dev.taltania.fileloom.office.xlsx.XlsxParser
import dev.taltania.fileloom.office.xlsx.XlsxWorkbook
import java.io.File
import java.util.Locale

object OfficeLite {
    val wordExtensions = setOf("docx", "docm", "dotx", "dotm")
    val sheetExtensions = setOf("xlsx", "xlsm", "xltx", "xltm")
    val slidesExtensions = setOf("pptx", "pptm", "potx", "potm", "ppsx", "ppsm")
    val legacyWordExtensions = setOf("doc", "dot")
    val legacySheetExtensions = setOf("xls", "xlt")
    val legacySlidesExtensions = setOf("ppt", "pot", "pps")
    /**
     * Union of all six sets; every entry is lowercase, so a name must be lowercased before its
     * membership is tested.
     */
    val supportedExtensions: Set<String> = wordExtensions + sheetExtensions + slidesExtensions + legacyWordExtensions + legacySheetExtensions + legacySlidesExtensions

    fun detectKind(fileName: String): OfficeLiteKind? {
        // A name with no dot yields an empty extension and so null; "Report.Final.DOCX" yields
        // "docx" and WORD.
        val ext = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return when (ext) {
            in wordExtensions,
            in legacyWordExtensions -> OfficeLiteKind.WORD
            in sheetExtensions,
            in legacySheetExtensions -> OfficeLiteKind.SHEET
            in slidesExtensions,
            in legacySlidesExtensions -> OfficeLiteKind.SLIDES
            else -> null
        }
    }

    fun parseWord(file: File, limits: OfficeLiteLimits = OfficeLiteLimits()): DocxDocument {
        // Only the legacy set is checked, so any other extension, even one outside wordExtensions,
        // goes to DocxParser.
        return when (file.extension.lowercase(Locale.ROOT)) {
            in OfficeLite.legacyWordExtensions -> LegacyOfficeParser.parseWord(file, limits)
            else -> DocxParser(limits).parse(file)
        }
    }

    fun parseWorkbook(file: File, limits: OfficeLiteLimits = OfficeLiteLimits()): XlsxWorkbook {
        // Same split as parseWord: xls or xlt go to the legacy reader, and everything else goes to
        // XlsxParser.
        return when (file.extension.lowercase(Locale.ROOT)) {
            in OfficeLite.legacySheetExtensions -> LegacyOfficeParser.parseWorkbook(file, limits)
            else -> XlsxParser(limits).parse(file)
        }
    }

    fun parseSlides(file: File, limits: OfficeLiteLimits = OfficeLiteLimits()): PptxPresentation {
        return when (file.extension.lowercase(Locale.ROOT)) {
            in OfficeLite.legacySlidesExtensions -> LegacyOfficeParser.parseSlides(file, limits)
            else -> PptxParser(limits).parse(file)
        }
    }
}
