/*
 * One box's state; idx indexes model.boxes, while colour, focus and char can change.
 */
package fi.selbenix.editions.reader.crosswords

import android.graphics.Rect

data class PuzzleBoxViewModel(
    val idx: Int,
    val id: String,
    val rect: Rect,
    var backgroundColor: Int,
    var hasFocus: Boolean,
    var char: String,
)
