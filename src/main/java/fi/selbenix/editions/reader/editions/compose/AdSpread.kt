/*
 * Shows an ad spread as an Android AdView inside Compose, and only while the layout transition is
 * in its pages state. A factory builds the AdView, configures it from either a dynamic slot flight
 * or a static ad looked up in the AdManager, and stores it in remembered state. Touch events first
 * decide whether parents may intercept the gesture, then are forwarded to the AdView. Positioning
 * callbacks compare the spread's horizontal bounds with the screen width to update a visibility
 * state, and an effect reports appear and disappear changes to the AdView when tracking is on.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import android.view.MotionEvent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.input.pointer.RequestDisallowInterceptTouchEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.editions.EditionsAd
import fi.selbenix.editions.reader.editions.EditionsSpreadModel

/** A composable that displays an ad and keeps track of its visibility */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun AdSpread(
    ad: EditionsSpreadModel.Ad,
    manager: AdManager = EditionsReader.getInstance().adManager,
    trackInvisibility: Boolean = true,
    screenSize: IntSize,
    touchConnection: TouchConnection? = null,
    transition: LayoutTransition,
) {
    if (transition.state != LayoutTransition.State.Pages) {
        // Ads are only shown in the pages layout
        return
    }

    // Set by the factory so the touch handler and the visibility effect can reach the view; both
    // use null-safe calls before it exists.
    val adView = remember { mutableStateOf<AdView?>(null) }
    val visibility = remember { mutableStateOf(Visibility.NotShown) }

    val context = LocalContext.current

    val listener = InterceptListener(context, touchConnection)

    val filter = RequestDisallowInterceptTouchEvent()
    val pointerFilter = remember(listener, filter) {
        { event: MotionEvent ->
            val shouldDisallowIntercept = listener.shouldDisallowTouchIntercept(event)
            // Tells the enclosing hierarchy, such as a horizontal pager, whether it may take over
            // the rest of this gesture.
            filter(shouldDisallowIntercept)

            adView.value?.dispatchTouchEvent(event)
            // Returning true consumes every event here, after the raw event has been forwarded to
            // the ad view.
            true
        }
    }

    val onPositioned = remember(screenSize) {
        { coordinates: LayoutCoordinates ->
            val boundsInRoot = coordinates.localToRoot(Offset.Zero)

            val leftPos = boundsInRoot.x
            val rightPos = leftPos + coordinates.size.width

            // With width 1080 and an ad 1080 wide, left 0 is visible, left -200 (right 880) is
            // neither, and left -1100 (right -20) is invisible.
            val fullyVisible = leftPos >= 0 && rightPos <= screenSize.width
            val fullyInvisible = rightPos < 0 || leftPos > screenSize.width

            if (fullyVisible) {
                visibility.value = Visibility.Visible
            } else if (fullyInvisible && visibility.value == Visibility.Visible) {
                visibility.value = Visibility.Invisible
            }
        }
    }

    val provider = remember(ad, manager) {
        { context: Context ->
            val view = when (val editionsAd = ad.ad) {
                is EditionsAd.Dynamic -> {
                    AdView(context).also {
                        it.configure(editionsAd.slotAdFlight, null)
                    }
                }

                is EditionsAd.Static -> {
                    AdView(context).also {
                        // A static ad prefers the manager lookup, falls back to its slot flight,
                        // and leaves the view unconfigured if neither yields an ad.
                        if (editionsAd.adId != null) {
                            val managerAd = manager.getAd(
                                editionsAd.adId,
                                editionsAd.containerPath,
                            )

                            if (managerAd != null) {
                                it.configure(managerAd, null)
                            }
                        } else if (editionsAd.slotAdFlight != null) {
                            it.configure(editionsAd.slotAdFlight, null)
                        }
                    }
                }
            }

            adView.value = view
            view
        }
    }

    val modifier = Modifier
        .fillMaxSize()
        .pointerInteropFilter(
            requestDisallowInterceptTouchEvent = filter,
            onTouchEvent = pointerFilter
        )
        .onGloballyPositioned(onPositioned)

    // The ad view is disposed when Compose releases this AndroidView.
    AndroidView(
        factory = provider,
        modifier = modifier,
        onRelease = {
            it.dispose()
        }
    )

    if (trackInvisibility) {
        // Keyed on the state, so each change calls didAppear or didDisappear once, not on every
        // recomposition.
        LaunchedEffect(visibility.value) {
            when (visibility.value) {
                Visibility.Visible -> adView.value?.didAppear()
                Visibility.Invisible -> adView.value?.didDisappear()
                Visibility.NotShown -> Unit
            }
        }
    }
}
