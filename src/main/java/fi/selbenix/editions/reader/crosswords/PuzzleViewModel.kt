package fi.selbenix.editions.reader.crosswords

import android.graphics.Color
import android.graphics.Rect
import android.text.InputType

/**
 * What a PuzzleView shows: the crossword's boxes at scale (view pixels per page unit), their
 * letters, the active box and the direction of typing. Changes give a new model; only updateScale
 * changes this one.
 */
class PuzzleViewModel private constructor(
    val model: CrosswordsModel,
    scale: Float,
    val boxViewModels: Map<String, PuzzleBoxViewModel>,
    val activeBoxId: String?,
    val orientation: PuzzleOrientation,
) {
    constructor(model: CrosswordsModel, scale: Float) : this(
        model,
        scale,
        model.boxes.withIndex().associate { (idx, box) ->
            box.id to PuzzleBoxViewModel(idx, box.id, Rect(), COLOR_BOX, false, "")
        },
        null,
        PuzzleOrientation.HORIZONTAL,
    )

    var scale: Float = scale
        private set

    val backgroundColor: Int = Color.TRANSPARENT

    val inputType: Int =
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD

    /** Bounds of all boxes, in the same pixels as the boxes. */
    val rect = Rect()

    val activeBoxView: PuzzleBoxViewModel?
        get() = activeBoxId?.let { boxViewModels[it] }

    init {
        layoutBoxes()
        colorBoxes()
    }

    fun updateScale(relativeScale: Float) {
        scale *= relativeScale
        layoutBoxes()
    }

    /** A tap on the active box switches the direction; on another box it activates that box. */
    fun modelWithBoxTapped(boxId: String): PuzzleViewModel =
        if (boxId == activeBoxId) copy(orientation = orientation.switched()) else modelWithBoxActivated(boxId)

    fun modelWithBoxActivated(boxId: String): PuzzleViewModel =
        if (boxViewModels.containsKey(boxId)) copy(activeBoxId = boxId) else this

    fun modelWithCharChange(boxId: String, char: String): PuzzleViewModel {
        if (!boxViewModels.containsKey(boxId)) return this
        return copy(chars = mapOf(boxId to char))
    }

    fun modelWithNoFocus(): PuzzleViewModel = copy(activeBoxId = null)

    private fun copy(
        activeBoxId: String? = this.activeBoxId,
        orientation: PuzzleOrientation = this.orientation,
        chars: Map<String, String> = emptyMap(),
    ): PuzzleViewModel = PuzzleViewModel(
        model,
        scale,
        boxViewModels.mapValues { (id, box) -> box.copy(rect = Rect(box.rect), char = chars[id] ?: box.char) },
        activeBoxId,
        orientation,
    )

    private fun layoutBoxes() {
        rect.setEmpty()
        model.boxes.forEach { box ->
            val boxRect = boxViewModels.getValue(box.id).rect
            boxRect.set(
                (box.x * scale).toInt(),
                (box.y * scale).toInt(),
                ((box.x + box.width) * scale).toInt(),
                ((box.y + box.height) * scale).toInt(),
            )
            rect.union(boxRect)
        }
    }

    /** The active box and the rest of its word in the current direction are highlighted. */
    private fun colorBoxes() {
        val word = HashSet<Int>()
        activeBoxView?.let { active ->
            word.add(active.idx)
            var next = model.boxes[active.idx].nextNeighbor(orientation)
            while (next != null && word.add(next)) next = model.boxes[next].nextNeighbor(orientation)
            var prev = model.boxes[active.idx].prevNeighbor(orientation)
            while (prev != null && word.add(prev)) prev = model.boxes[prev].prevNeighbor(orientation)
        }
        boxViewModels.values.forEach {
            it.hasFocus = it.id == activeBoxId
            it.backgroundColor = when {
                it.hasFocus -> COLOR_ACTIVE_BOX
                it.idx in word -> COLOR_WORD
                else -> COLOR_BOX
            }
        }
    }

    private companion object {
        const val COLOR_BOX = 0x33FFD54F
        const val COLOR_WORD = 0x5500AAEB
        const val COLOR_ACTIVE_BOX = 0xAA00AAEB.toInt()
    }
}
