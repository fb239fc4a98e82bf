/*
 * Tests crossword filling on a three-box model in which a leads right to b and down to c, with a
 * listener that counts first-character callbacks. Each call to controller() builds a new
 * PuzzleController over the same PuzzleStore directory, page id and crossword id. A second
 * controller therefore reads back what the first one stored. The alphanumeric input filter is
 * checked separately.
 */
package fi.selbenix.editions.reader.crosswords

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Filling a crossword: typing moves along the current direction, and the letters are kept. */
@RunWith(RobolectricTestRunner::class)
class PuzzleControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The store's directory; both controllers in the first test share it, which is how the
     * reopened controller sees the typed letters.
     */
    private val dir = File(context.filesDir, "issue")

    // a b
    // c
    private val model = CrosswordsModel(
        "cw", listOf(
            CrosswordsModel.Box("a", 0f, 0f, 10f, 10f, nextHorizontal = 1, nextVertical = 2),
            CrosswordsModel.Box("b", 10f, 0f, 10f, 10f, prevHorizontal = 0),
            CrosswordsModel.Box("c", 0f, 10f, 10f, 10f, prevVertical = 0),
        )
    )
    /**
     * Incremented by the listener; the first test types three characters across two directions and
     * expects 1, so only the first entry is reported.
     */
    private var firstCharacters = 0
    private val listener = object : PuzzleController.PuzzleControllerListener {
        override fun userDidEnterFirstCharacter(controller: PuzzleController) { firstCharacters++ }
        override fun onFocusReceived(controller: PuzzleController) {}
    }

    /**
     * Scale 2f doubles each box's geometry: b at x 10 with width 10 is laid out as Rect(20, 0, 40,
     * 20) in the first test.
     */
    private fun controller() = PuzzleController(context, model, 2f, PuzzleStore(dir.path, "page", "cw")).also {
        it.setListener(listener)
    }

    @Test
    fun typingMovesAlongTheDirectionAndTheLettersAreKept() {
        val controller = controller()
        controller.boxTapped("a")
        controller.charChanged("a", "X")
        assertEquals("b", controller.viewModel.activeBoxView?.id)
        controller.charChanged("b", "Y")
        // b ends the word: focus stays
        assertEquals("b", controller.viewModel.activeBoxView?.id)
        controller.goBack()
        assertEquals("a", controller.viewModel.activeBoxView?.id)

        // A second tap on the active box turns typing downwards
        controller.boxTapped("a")
        assertEquals(PuzzleOrientation.VERTICAL, controller.viewModel.orientation)
        controller.charChanged("a", "Z")
        assertEquals("c", controller.viewModel.activeBoxView?.id)
        assertEquals(1, firstCharacters)

        // Built over the same store, so it reads the letters saved by the first controller: Z
        // overwrote X in a, and c was never typed.
        val reopened = controller()
        assertEquals(
            mapOf("a" to "Z", "b" to "Y", "c" to ""),
            reopened.viewModel.boxViewModels.mapValues { it.value.char },
        )
        // Boxes are laid out at the controller's scale
        assertEquals(android.graphics.Rect(20, 0, 40, 20), reopened.viewModel.boxViewModels.getValue("b").rect)
    }

    @Test
    fun onlyLettersAndDigitsGoIntoABox() {
        // filter returns the characters to keep, so '-' and ' ' are dropped from "a-1 "; when
        // nothing needs removing it returns null, which under InputFilter's contract keeps the
        // source unchanged.
        val filtered = AlphaNumericInputFilter().filter("a-1 ", 0, 4, android.text.SpannedString(""), 0, 0)
        assertEquals("a1", filtered.toString())
        assertEquals(null, AlphaNumericInputFilter().filter("B2", 0, 2, android.text.SpannedString(""), 0, 0))
    }
}
