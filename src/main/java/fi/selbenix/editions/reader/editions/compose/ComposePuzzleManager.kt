package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel
import fi.selbenix.editions.reader.crosswords.PuzzleController
import fi.selbenix.editions.reader.crosswords.PuzzleStore
import fi.selbenix.editions.reader.crosswords.PuzzlesViewContainer
import fi.selbenix.editions.reader.editions.Page

/**
 * Puts the crosswords of a page into the page's crossword container: one PuzzleController per
 * crossword, laid out over the page at the size the page is drawn, with letters kept in
 * contentsPath. didStartFillingCrossword is called when the user types the first letter of a
 * crossword.
 */
class ComposePuzzleManager(
    private val page: Page,
    private val crosswordsModel: CrosswordsPageModel,
    private val contentsPath: String,
    private val keyboardController: SoftwareKeyboardController?,
    private val didStartFillingCrossword: () -> Unit,
) : PuzzleController.PuzzleControllerListener {
    private var container: PuzzlesViewContainer? = null
    private var controllers: List<PuzzleController> = emptyList()
    // The size the puzzles are laid out for; they start at page units (scale 1)
    private var layoutSize: IntSize? = null

    fun setContainerView(context: Context, container: PuzzlesViewContainer) {
        this.container = container
        controllers = crosswordsModel.crosswords.map { crossword ->
            PuzzleController(context, crossword, 1f, PuzzleStore(contentsPath, page.id.toString(), crossword.id)).also {
                it.setListener(this)
                container.addView(it.view)
            }
        }
        layoutSize?.let { size -> layoutSize = null; updatePuzzlesLayouts(size) }
    }

    fun updatePuzzlesLayouts(size: IntSize) {
        if (size.width == 0 || size.height == 0) return
        if (controllers.isEmpty()) {
            layoutSize = size
            return
        }
        val oldSize = layoutSize ?: page.size
        controllers.forEach { it.layoutView(size, oldSize) }
        layoutSize = size
    }

    /**
     * A tap at offset (in the page's pixels) goes to the crossword under it; elsewhere it ends
     * the typing.
     */
    fun handleTap(offset: Offset) {
        val controller = controllers.firstOrNull { it.view.containsPoint(offset) }
        if (controller == null) {
            clearFocus()
        } else {
            controller.view.handleTap(offset)
        }
    }

    fun clearFocus() {
        controllers.forEach { it.clearFocus() }
        keyboardController?.hide()
    }

    fun invalidate() {
        controllers.forEach { it.layoutView() }
        container?.invalidate()
    }

    fun puzzlesDidAppear() {
        controllers.forEach { it.didAppear() }
    }

    override fun userDidEnterFirstCharacter(controller: PuzzleController) {
        didStartFillingCrossword()
    }

    override fun onFocusReceived(controller: PuzzleController) {
        controllers.filter { it !== controller }.forEach { it.clearFocus() }
    }
}
