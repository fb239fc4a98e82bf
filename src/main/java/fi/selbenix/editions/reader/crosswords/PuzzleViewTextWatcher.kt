package fi.selbenix.editions.reader.crosswords

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Reports the character typed into the hidden edit text of a puzzle: the last one when a second
 * was typed after the box's character, an empty string when it was deleted.
 */
class PuzzleViewTextWatcher(
    private val editText: EditText,
    private val onCharChanged: (String) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString() ?: editText.text.toString()
        onCharChanged(text.takeLast(1))
    }
}
