/*
 * Turns raw pointer events into pan, pinch zoom or rotation, fling, tap and double-tap callbacks
 * inside one Compose pointer-input coroutine. For each gesture, a loop reads pointer events and
 * adds up zoom, rotation and pan until one of them passes the touch slop. After that, each event
 * is reported as a pan or a zoom, and every moved pointer is consumed and fed to a velocity
 * tracker. When all pointers lift, a fling is reported from that velocity, or a gesture that
 * produced no interaction is counted as a tap. Tap counters and a delayed tap job live outside the
 * per-gesture block, so they persist from one gesture to the next.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.util.fastAny
import androidx.compose.ui.util.fastForEach
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

public suspend fun PointerInputScope.detectZoomGesturesAndFling(
    touchConnection: TouchConnection,
    config: DetectZoomGesturesAndFlingConfig = DetectZoomGesturesAndFlingConfig(),
    onZoom: (position: Offset, pan: Offset, zoom: Float, rotation: Float) -> Unit,
    onFling: (velocity: Velocity) -> Unit,
    onPan: (pan: Offset, position: Offset) -> Unit,
    onTap: (position: Offset) -> Unit,
    onDoubleTap: (position: Offset) -> Unit,
    onTouched: () -> Unit,
    onInteractionFinished: (type: InteractionType) -> Unit,
) {
    // coroutineScope supplies the scope for the delayed single-tap job and waits for launched
    // children before it returns.
    coroutineScope {
        // Tap state is kept across gestures so that a second tap can be detected as a double tap
        var tapCount = 0
        var lastTapTime = 0L
        var tapPosition = Offset.Zero
        var tapJob: Job? = null
        // Set by a zoom or a double tap and reset at the end of every gesture.
        var skipFling = false
        var isZooming = false

        awaitEachGesture {
            // With double tap disabled the timeout is 0, so a second tap counts only if its down
            // time equals the previous one, and a single tap fires after delay(0).
            val doubleTapTimeout = if (!config.disableDoubleTap()) 250L else 0L
            val touchSlop = viewConfiguration.touchSlop
            val velocityTracker = VelocityTracker()

            var zoom = 1f
            var rotation = 0f
            var pan = Offset.Zero
            var pastTouchSlop = false
            var lockedToPanZoom = false
            var canceled = false

            // requireUnconsumed = false lets a gesture start even when another handler already
            // consumed the down event.
            val first = awaitFirstDown(requireUnconsumed = false)
            onTouched()

            var interactionType: InteractionType? = null

            do {
                val event = awaitPointerEvent()

                // A vertically handled touch cancels the gesture; unhandled and pending touches ignore consumption
                canceled = when (touchConnection.type) {
                    TouchConnection.Type.VERTICAL_HANDLED -> true
                    TouchConnection.Type.UNHANDLED -> false
                    TouchConnection.Type.PENDING -> false
                    // With no connection state, the gesture is canceled as soon as any handler has
                    // consumed one of this event's changes.
                    TouchConnection.Type.NONE -> event.changes.fastAny { it.isConsumed }
                }
                if (!canceled) {
                    val changes = event.changes

                    val zoomChange = event.calculateZoom()
                    val rotationChange = event.calculateRotation()

                    val panChange = event.calculatePan()

                    // While the connection is PENDING nothing accumulates, so the slop cannot be
                    // crossed.
                    if (!pastTouchSlop && touchConnection.type != TouchConnection.Type.PENDING) {
                        zoom *= zoomChange
                        rotation += rotationChange
                        pan += panChange

                        val centroidSize = event.calculateCentroidSize(useCurrent = false)
                        // Zoom is turned into pixels at the centroid radius, e.g. zoom 1.1 with
                        // centroidSize 100 gives 10 px.
                        val zoomMotion = abs(1 - zoom) * centroidSize
                        // Degrees are converted to an arc length, e.g. 5 degrees at size 100 gives
                        // about 8.7 px.
                        val rotationMotion = abs(rotation * kotlin.math.PI.toFloat() * centroidSize / 180f)
                        val panMotion = pan.getDistance()

                        if (zoomMotion > touchSlop || rotationMotion > touchSlop || panMotion > touchSlop) {
                            pastTouchSlop = true
                            // Rotation is locked out only if it stayed under the slop when the
                            // slop was first crossed.
                            lockedToPanZoom = config.panZoomLock && rotationMotion < touchSlop
                        }
                    }
                    if (pastTouchSlop) {
                        val centroid = event.calculateCentroid(useCurrent = false)
                        val effectiveRotation = if (lockedToPanZoom) 0f else rotationChange

                        // Pure translation counts as a pan only until this gesture has zoomed;
                        // after that, even a plain pan goes to onZoom.
                        if (!isZooming && effectiveRotation == 0f && zoomChange == 1f && panChange != Offset.Zero) {
                            interactionType = InteractionType.Pan(centroid)
                            onPan(panChange, centroid)

                            tapJob?.cancel()
                            tapCount = 0
                        } else if (effectiveRotation != 0f || zoomChange != 1f || panChange != Offset.Zero) {
                            interactionType = InteractionType.Zoom(centroid)
                            onZoom(centroid, panChange, zoomChange, effectiveRotation)
                            isZooming = true
                            skipFling = true

                            tapJob?.cancel()
                            tapCount = 0
                        }

                        // Any pointer that moves cancels a pending single tap and resets the tap
                        // count.
                        changes.fastForEach {
                            if (it.positionChanged()) {
                                it.consume()
                                velocityTracker.addPosition(it.uptimeMillis, it.position)

                                tapJob?.cancel()
                                tapCount = 0
                            }
                        }
                    }
                }
            } while (!canceled && event.changes.fastAny { it.pressed })

            // Float.MAX_VALUE leaves the velocity effectively uncapped.
            val velocity = velocityTracker.calculateVelocity(
                maximumVelocity = Velocity(Float.MAX_VALUE, Float.MAX_VALUE)
            )
            // A fling needs nonzero velocity and no zoom in this gesture.
            if (!skipFling && (velocity.x != 0f || velocity.y != 0f)) {
                interactionType = InteractionType.Fling
                onFling(
                    velocityTracker.calculateVelocity(
                        maximumVelocity = Velocity(Float.MAX_VALUE, Float.MAX_VALUE)
                    )
                )
                tapJob?.cancel()
            }

            // A gesture that was never classified and not canceled is treated as a tap, timed from
            // its first down.
            if (interactionType == null && !canceled) {
                val currentTime = first.uptimeMillis
                tapPosition = first.position
                // Example: previous tap at 1000 ms, new down at 1200 ms, timeout 250 gives 200 <=
                // 250, so tapCount becomes 2.
                tapCount = if (currentTime - lastTapTime <= doubleTapTimeout) {
                    tapCount + 1
                } else {
                    1
                }
                lastTapTime = currentTime

                if (tapCount == 2) {
                    skipFling = true
                    tapJob?.cancel()
                    interactionType = InteractionType.DoubleTap
                    onDoubleTap(tapPosition)
                    tapCount = 0
                } else {
                    interactionType = InteractionType.Tap
                    // The single tap is reported only if no second tap arrives within the timeout
                    tapJob = launch {
                        delay(doubleTapTimeout)
                        onTap(tapPosition)
                    }
                }
            }

            if (interactionType != null) {
                onInteractionFinished(interactionType)
            }

            // Per-gesture flags are cleared here, while the tap state carries over to the next
            // gesture.
            skipFling = false
            isZooming = false
        }
    }
}
