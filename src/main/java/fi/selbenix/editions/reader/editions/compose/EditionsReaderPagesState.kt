package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun lazyLayoutFlingBehavior(
    scope: CoroutineScope,
    context: Context
): LazyLayoutBehavior {
    val flingDecay = rememberSplineBasedDecay<Float>()
    // Keyed on the decay only: a new scope or context alone does not rebuild the behaviour.
    return remember(flingDecay) {
        LazyLayoutBehavior(flingDecay, scope, context)
    }
}

@Composable
internal fun rememberPagesState(
    model: EditionsReaderModel,
    windowSize: IntSize,
    index: Int = 0,
    behaviour: LazyLayoutBehavior = lazyLayoutFlingBehavior(rememberCoroutineScope(), LocalContext.current),
    imageProvider: EditionsReaderImageProvider = EditionsReaderImageProvider(LocalDensity.current.density)
): MutableState<EditionsReaderPagesState> {
    val scope = rememberCoroutineScope()
    val toolbarHeight = with(LocalDensity.current) {
        TopAppBarDefaults.TopAppBarExpandedHeight.toPx()
    }
    val layoutInfo = LayoutInfo(
        windowSize = windowSize,
        toolbarHeight = toolbarHeight,
        model = model
    )
    // An index outside contentIds falls back to the first content id; first() throws if the model
    // has no content ids.
    val position = if (index in model.contentIds.indices) {
        Position(model.contentIds[index])
    } else {
        Position(model.contentIds.first())
    }
    val saver = EditionsReaderPagesStateSaver(
        model = model,
        toolbarHeight = toolbarHeight,
        windowSize = windowSize,
        behavior = behaviour,
        scope = scope,
        imageProvider = imageProvider
    )
    // Used only when there is no saved state; after recreation the saver builds the state from the
    // bundle instead.
    val init = remember(position, layoutInfo, behaviour, scope, imageProvider) {
        {
            mutableStateOf(
                EditionsReaderPagesState(
                    position = position,
                    layoutInfo = layoutInfo,
                    behaviour = behaviour,
                    scope = scope,
                    imageProvider = imageProvider
                )
            )
        }
    }

    return rememberSaveable(stateSaver = saver, init = init)
}

/**
 * Shifts a screen point by the layout offset, e.g. a tap at (100, 50) with layoutOffset (0, 2000)
 * maps to (100, 2050).
 */
internal fun screenToLayoutCoordinates(offset: Offset, state: EditionsReaderPagesState): Offset {
    return Offset(
        x = offset.x + state.layoutOffset.x,
        y = offset.y + state.layoutOffset.y
    )
}
