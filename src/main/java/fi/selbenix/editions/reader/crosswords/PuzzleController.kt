/*
 * Links a crossword model, its PuzzleView and a PuzzleStore. The view reports taps, typed letters,
 * back, tab and focus loss through PuzzleViewListener. Each handler builds a new PuzzleViewModel,
 * keeps it in viewModel and pushes it to the view with update. Typed letters are also saved, and
 * the first save for a puzzle with no stored state notifies the listener and the highlight
 * coordinator. The view must exist and have this controller as its listener before loadState
 * replaces the model with saved state.
 */
package fi.selbenix.editions.reader.crosswords

import android.content.Context
import androidx.compose.ui.unit.IntSize
import java.lang.ref.WeakReference

class PuzzleController(
    context: Context,
    val model: CrosswordsModel,
    var scale: Float,
    private val store: PuzzleStore,
    interactive: Boolean = true,
) : PuzzleViewListener {
    interface PuzzleControllerListener {
        /**
         * Called the first time that the user interacts with the puzzle controller.
         * For example, if they type into any of the puzzle's boxes.
         */
        fun userDidEnterFirstCharacter(controller: PuzzleController)

        /**
         * Called when a box is tapped.
         */
        fun onFocusReceived(controller: PuzzleController)
    }

    val view: PuzzleView
    /**
     * Held weakly, so the controller does not keep its listener alive; once it is collected,
     * callbacks are skipped.
     */
    private var listener: WeakReference<PuzzleControllerListener>? = null
    private val puzzleViewHighlightCoordinator: PuzzleViewHighlightCoordinator
    var viewModel: PuzzleViewModel

    init {
        viewModel = PuzzleViewModel(model, scale)
        view = PuzzleView(context, viewModel, interactive)
        puzzleViewHighlightCoordinator = PuzzleViewHighlightCoordinator(view, context)
        view.setListener(this)
        loadState()
    }

    fun setListener(listener: PuzzleControllerListener?) {
        this.listener = if (listener != null) WeakReference(listener) else null
    }

    override fun boxTapped(boxId: String) {
        viewModel = viewModel.modelWithBoxTapped(boxId)
        view.update(viewModel)

        listener?.get()?.onFocusReceived(this)
    }

    override fun charChanged(boxId: String, char: String) {
        // isNotBlank already rules out the empty string, so focus moves only for a non-whitespace
        // letter and a deletion leaves focus in place.
        val shouldAdvanceFocus = char.isNotEmpty() && char.isNotBlank()

        viewModel = viewModel.modelWithCharChange(boxId, char)
        saveState()

        // goNextFrom updates the view itself when it moves; the update below still runs, so the
        // letter shows when there is no next box or no move.
        if (shouldAdvanceFocus) { goNextFrom(boxId) }

        view.update(viewModel)
    }

    override fun clearFocus() {
        viewModel = viewModel.modelWithNoFocus()
        view.update(viewModel)
    }

    fun didAppear() {
        puzzleViewHighlightCoordinator.opportunityToHighlight()
    }

    override fun goBack() {
        // We only take the activeBoxId, and not the char, as the
        // PuzzleBoxTextView will call this method once it notices that a backspace has been pressed
        // and the text is empty.
        val activeBoxView = viewModel.activeBoxView ?: return
        goPreviousFrom(activeBoxView.id)
    }

    private fun goNextFrom(id: String) {
        // Box ids map to an idx into model.boxes. An unknown id, or no next neighbor in the
        // current orientation, leaves focus where it is.
        val idx = viewModel.boxViewModels[id]?.idx ?: return
        val nextBox = model.boxes[idx]
            .nextNeighbor(viewModel.orientation)
            ?.let { model.boxes[it] }
            ?: return

        viewModel = viewModel.modelWithBoxActivated(nextBox.id)
        view.update(viewModel)
    }

    private fun goPreviousFrom(id: String) {
        val idx = viewModel.boxViewModels[id]?.idx ?: return
        val prevBox = model.boxes[idx]
            .prevNeighbor(viewModel.orientation)
            ?.let { model.boxes[it] }
            ?: return

        viewModel = viewModel.modelWithBoxActivated(prevBox.id)
        view.update(viewModel)
    }

    fun layoutView(
        newSize: IntSize,
        oldSize: IntSize,
    ) {
        // Ratio of new to old width; for example, 800 over 400 gives 2, which becomes the scale
        // and is applied to the view model.
        val relativeScale = newSize.width.toFloat() / oldSize.width
        scale = relativeScale
        viewModel.updateScale(relativeScale)
        view.update(viewModel)
        view.layout(
            (viewModel.rect.left / scale * relativeScale).toInt(),
            (viewModel.rect.top / scale * relativeScale).toInt(),
            (viewModel.rect.right / scale * relativeScale).toInt(),
            (viewModel.rect.bottom / scale * relativeScale).toInt()
        )
    }

    fun layoutView() {
        view.layout(
            viewModel.rect.left,
            viewModel.rect.top,
            viewModel.rect.right,
            viewModel.rect.bottom
        )
    }

    private fun loadState() {
        store.loadState(viewModel) {
            viewModel = it
            view.update(it)
        }
    }

    private fun saveState() {
        // No stored state yet means this is the first letter entered, so the listener and
        // coordinator hear of it before the first save creates that state.
        store.exists { exists ->
            if (!exists) {
                listener?.get()?.userDidEnterFirstCharacter(this)
                puzzleViewHighlightCoordinator.userHasInteractedWithPuzzles()
            }

            store.saveState(viewModel)
        }
    }

    override fun switchOrientation() {
        // Repeats the tap logic on the active box, so the orientation change comes from
        // modelWithBoxTapped; without an active box nothing happens.
        val activeBoxId = viewModel.activeBoxView?.id ?: return
        viewModel = viewModel.modelWithBoxTapped(activeBoxId)
        view.update(viewModel)
    }
}
