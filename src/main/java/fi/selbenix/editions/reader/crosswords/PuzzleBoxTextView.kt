/*
 * Edit box for crossword input that turns keyboard events into navigation calls on its listener.
 * onCreateInputConnection wraps the normal input connection, so keys sent by the soft keyboard
 * pass through the inner InputConnection. There, a delete in an already empty box calls goBack and
 * tab calls switchOrientation, while releasing back calls clearFocus and the event still goes on
 * to the superclass.
 */
package fi.selbenix.editions.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import androidx.appcompat.widget.AppCompatEditText

@SuppressLint("ViewConstructor")
class PuzzleBoxTextView(context: Context, private val listener: PuzzleBoxTextViewListener) :
    AppCompatEditText(context, null /*attrs*/, 0 /*defStyleAttr*/) {

    override fun onCreateInputConnection(outAttrs: EditorInfo): android.view.inputmethod.InputConnection {
        // The wrapper is mutable and passes everything to the superclass connection, overriding
        // only sendKeyEvent.
        return InputConnection(
            super.onCreateInputConnection(outAttrs)!!,
            true /*mutable*/
        )
    }

    // Releasing the back key clears the focus.
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) {
                listener.clearFocus()
            }
        }
        return super.onKeyPreIme(keyCode, event)
    }

    inner class InputConnection(
        target: android.view.inputmethod.InputConnection,
        mutable: Boolean
    ) : InputConnectionWrapper(target, mutable) {
        override fun sendKeyEvent(event: KeyEvent): Boolean {
            // Whether the box was empty before the key event was dispatched. A delete in an
            // empty box moves to the previous box.
            val textWasEmpty = text.toString().isEmpty()
            // Emptiness is read before this dispatch, because deleting the only letter leaves the
            // box empty and would look like a delete in an empty box.
            val eventsDispatched = super.sendKeyEvent(event)
            // Only key-down acts, so one press gives one move or one switch.
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DEL -> {
                        // Posted to the view's queue, so goBack runs after the current key event
                        // has been handled.
                        post {
                            if (textWasEmpty) {
                                listener.goBack()
                            }
                        }
                    }
                    KeyEvent.KEYCODE_TAB -> {
                        // Tab switches the puzzle orientation.
                        listener.switchOrientation()
                    }
                }
            }
            return eventsDispatched
        }
    }

    interface PuzzleBoxTextViewListener {
        fun clearFocus()
        fun goBack()
        fun switchOrientation()
    }
}
