/*
 * Reports single taps on a full-size overlay without consuming any pointer event, so swipes and
 * other gestures handled by other layers still go through. Each gesture is read in the Final pass
 * and becomes a tap only if it uses a single pointer, is never consumed by another handler, and
 * stays within the slop distance. A qualifying tap is reported only after the double-tap timeout,
 * and only if no second tap arrives first. A nearby second tap within that time clears the shared
 * timestamp, so a double tap reports nothing.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TapDetection(onTapped: (Offset) -> Unit) {
    Box(modifier = Modifier
        .fillMaxSize()
        .pointerInput(Unit) {
            detectTapWithoutConsume { onTapped(it) }
        })
}

suspend fun PointerInputScope.detectTapWithoutConsume(
    tap: (Offset) -> Unit,
) =
    coroutineScope {
        // Lives outside awaitEachGesture so it carries over between gestures; 0 means no tap is
        // pending.
        var lastTapTime = 0L
        var lastTapPosition = Offset.Zero
        val doubleTapTimeoutMs = 300L
        val doubleTapDistance = 50f
        
        awaitEachGesture {
            val touchSlop = 20f
            
            val down = awaitFirstDown()
            val downPosition = down.position
            val pointerId = down.id
            var upOrCancel: PointerInputChange?
            var hasMoved = false
            var wasMultiTouch = false
            
            do {
                // The Final pass runs after the other handlers, so isConsumed shows whether one of
                // them has already claimed this movement.
                val event: PointerEvent = awaitPointerEvent(PointerEventPass.Final)
                
                if (event.changes.size > 1) {
                    wasMultiTouch = true
                    hasMoved = true
                }
                
                upOrCancel = event.changes.find { it.id == pointerId }
                // A move the pages took as a swipe (consumed) is no tap, though the page moved
                // along with the finger.
                if (upOrCancel?.isConsumed == true) {
                    hasMoved = true
                }
                
                // The tracked pointer is gone from the event, so the gesture ends with null, which
                // rules out a tap.
                if (upOrCancel == null) {
                    break
                }
                
                if (upOrCancel.pressed) {
                    val currentPosition = upOrCancel.position
                    val distance = (currentPosition - downPosition).getDistance()
                    if (distance > touchSlop) {
                        hasMoved = true
                    }
                } else {
                    break
                }
                
            } while (true)
            
            val currentUpOrCancel = upOrCancel
            // Example: a down at (100,100) and an up at (112,116) are 20 apart, which still
            // counts; an up at (113,116) is about 20.6 apart and does not.
            if (!wasMultiTouch && currentUpOrCancel != null && !hasMoved &&
                (currentUpOrCancel.position - downPosition).getDistance() <= touchSlop) {
                val upTime = System.currentTimeMillis()
                val distanceFromLastTap = (downPosition - lastTapPosition).getDistance()
                
                // Example: a tap at t=1000, then a second tap at t=1250 less than 50 away, gives
                // 250 < 300, so lastTapTime becomes 0. The coroutine that wakes at 1300 then sees
                // 0 ≠ 1000 and skips the callback.
                if ((upTime - lastTapTime) < doubleTapTimeoutMs &&
                    distanceFromLastTap < doubleTapDistance) {
                    
                    // Second tap of a double tap: cancel the pending single tap
                    lastTapTime = 0L
                } else {
                    lastTapTime = upTime
                    lastTapPosition = downPosition
                    
                    // Report the tap only if no second tap arrives within the timeout
                    launch { 
                        delay(doubleTapTimeoutMs)
                        if (lastTapTime == upTime) {
                            tap(downPosition)
                        }
                    }
                }
            }
        }
    }
