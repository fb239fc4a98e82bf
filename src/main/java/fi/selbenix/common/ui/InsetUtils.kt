/*
 * Feeds system bar and overlay insets into views. A listener hands the insets to a callback and
 * can consume them, a request for insets waits until the view is attached, and a StateFlow of
 * insets becomes padding on chosen sides.
 */
@file:JvmName("InsetUtils")

package fi.selbenix.common.ui

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Set a callback that reacts to receiving and consuming WindowInsets;
 */
fun View.getSystemBarInsets(
    block: (WindowInsetsCompat, Insets) -> Unit,
) = getSystemBarInsets(true, block)

fun View.getSystemBarInsets(
    consume: Boolean,
    block: (WindowInsetsCompat, Insets) -> Unit,
) {
    // Setting this listener replaces any listener set earlier on this view.
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, inset ->
        val insets = inset.getInsets(
            WindowInsetsCompat.Type.systemBars()
                or WindowInsetsCompat.Type.systemOverlays(),
        )

        block(inset, insets)
        // Returning CONSUMED keeps child views from receiving these insets; otherwise the same
        // insets pass on unchanged.
        if (consume) {
            WindowInsetsCompat.CONSUMED
        } else {
            inset
        }
    }
    // Without this request the listener may not run until some later change in insets.
    requestApplyInsetsWhenAttached()
}

/**
 * If the view is attached to a window, request insets now, else wait until it is attached before requesting apply insets.
 */
fun View.requestApplyInsetsWhenAttached() {
    if (isAttachedToWindow) {
        requestApplyInsets()
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The listener removes itself first, so only the first attach triggers a request.
                v.removeOnAttachStateChangeListener(this)
                v.requestApplyInsets()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }
}

fun updatePadding(
    view: View,
    insetsFlow: StateFlow<Insets>,
    scope: CoroutineScope,
    insetsToUpdate: List<InsetType>,
) {
    // Every emitted value, including the current one a StateFlow gives when collection starts,
    // sets padding until scope is cancelled.
    insetsFlow.onEach {
        insetsToUpdate.forEach { type ->
            if (type == InsetType.Top) {
                // updatePadding keeps the other sides, so a list of [Top] sets only top to the
                // inset's top value.
                view.updatePadding(
                    top = it.top,
                )
            }
            if (type == InsetType.Bottom) {
                view.updatePadding(
                    bottom = it.bottom,
                )
            }
            if (type == InsetType.Left) {
                view.updatePadding(
                    left = it.left,
                )
            }
            if (type == InsetType.Right) {
                view.updatePadding(
                    right = it.right,
                )
            }
        }
    }.launchIn(scope)
}
