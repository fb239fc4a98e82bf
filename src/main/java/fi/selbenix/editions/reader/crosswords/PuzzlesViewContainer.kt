/*
 * A ViewGroup that positions no children itself; it only forwards layout changes and touch
 * releases to the callbacks given at construction.
 */
package fi.selbenix.editions.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup

@SuppressLint("ViewConstructor")
class PuzzlesViewContainer(context: Context, private val onLayoutCallback: () -> Unit, private val onFocusReceived: () -> Unit) : ViewGroup(context) {

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The callback fires only when size or position changed, so layout passes with the same
        // bounds do not run it again.
        if (changed) {
            onLayoutCallback()
        }
    }

    // Calls the onFocusReceived callback when a touch is released, without consuming the event.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_UP -> onFocusReceived()
        }

        return false
    }

}
