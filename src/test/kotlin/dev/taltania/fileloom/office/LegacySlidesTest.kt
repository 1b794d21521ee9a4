/*
 * Checks parseSlides on legacy .ppt input: a sample deck's slide size, its per-slide text in order
 * and its text-box frame. It also checks the one-slide fallback for a .ppt that is not a compound
 * file, and the cut made by maxTextChars.
 */
package dev.taltania.fileloom.office

import dev.taltania.fileloom.office.pptx.PptxPresentation
import dev.taltania.fileloom.office.pptx.PptxTextShape
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class LegacySlidesTest {
    @TempDir
    lateinit var dir: File

    /**
     * Flattens each slide's text shapes into their paragraph texts, one list per slide, and
     * ignores other shape kinds.
     */
    private fun PptxPresentation.slideTexts() =
        slides.map { slide -> slide.shapes.filterIsInstance<PptxTextShape>().flatMap { shape -> shape.paragraphs.map { it.text } } }

    @Test
    fun `parseSlides reads a ppt's slides in order`() {
        val presentation = OfficeLite.parseSlides(legacyResource("deck.ppt"))

        assertEquals(9_144_000L to 6_858_000L, presentation.slideWidthEmu to presentation.slideHeightEmu)
        assertEquals(
            listOf(
                listOf("Quarterly Review", "Revenue grew", "Costs fell"),
                listOf("Regions", "North leads", "South follows"),
                listOf("Next Steps", "Hire staff", "Open office"),
            ),
            presentation.slideTexts(),
        )
        // Each slide's text box is inset half an inch on every side.
        assertEquals(457_200L to 8_229_600L, presentation.slides[0].shapes.single().frame.let { it.xEmu to it.widthEmu })
        assertEquals(false, presentation.truncated)
    }

    @Test
    fun `a ppt that is no compound file falls back to its text on one slide`() {
        val file = File(dir, "notes.ppt").apply { writeText("Only some plain words here\n") }

        val presentation = OfficeLite.parseSlides(file)

        // The fallback slide is 9,144,000 by 5,143,500 EMU, unlike the sample deck's 6,858,000
        // height.
        assertEquals(9_144_000L to 5_143_500L, presentation.slideWidthEmu to presentation.slideHeightEmu)
        assertEquals(1, presentation.slides.size)
        // This checks membership, not equality, so only the presence of that line on the single
        // slide is pinned.
        assertTrue("Only some plain words here" in presentation.slideTexts().single())
    }

    @Test
    fun `maxTextChars truncates the ppt's text`() {
        val presentation = OfficeLite.parseSlides(legacyResource("deck.ppt"), OfficeLiteLimits(maxTextChars = 20))

        assertTrue(presentation.truncated)
        // With a budget of 20 characters, "Quarterly Review" takes 16, which leaves 4 for "Reve".
        assertEquals(listOf("Quarterly Review", "Reve"), presentation.slideTexts().first())
    }
}
