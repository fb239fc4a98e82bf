package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Decides from the touches on an ad whether the ad keeps the gesture (a mostly vertical move) or
 * leaves it to the pages (a mostly horizontal move), and tells the pages through touchConnection.
 */
internal class InterceptListener(context: Context, private val touchConnection: TouchConnection?) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var type = TouchConnection.Type.NONE

    fun shouldDisallowTouchIntercept(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                type = TouchConnection.Type.PENDING
            }
            MotionEvent.ACTION_MOVE -> if (type == TouchConnection.Type.PENDING) {
                val dx = abs(event.x - downX)
                val dy = abs(event.y - downY)
                if (dx > touchSlop || dy > touchSlop) {
                    type = if (dy > dx) TouchConnection.Type.VERTICAL_HANDLED else TouchConnection.Type.UNHANDLED
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> type = TouchConnection.Type.NONE
        }
        touchConnection?.type = type
        return type == TouchConnection.Type.VERTICAL_HANDLED
    }
}
