package fi.selbenix.editions.reader.crosswords

/**
 * What a PuzzleView reports of the user's input.
 */
interface PuzzleViewListener {
    fun boxTapped(boxId: String)

    fun charChanged(boxId: String, char: String)

    fun clearFocus()

    /** Backspace in an empty box: move to the previous box. */
    fun goBack()

    fun switchOrientation()
}
