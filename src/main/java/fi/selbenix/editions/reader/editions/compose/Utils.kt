/*
 * Shared Compose helpers: two composables that forward each distinct flow value except the first
 * one collected, an orientation check based on screen width and height, a rectangle overlap test,
 * and a size scaler that keeps the aspect ratio.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderOrientation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.math.min

// Calls onCollect for each distinct emission of the flow, skipping the first one
@Composable
internal fun <T> CollectChanges(flow: Flow<T>, onCollect: (T) -> Unit) {
    // A plain remember resets when this composable leaves composition, so after it re-enters, the
    // first value is skipped again.
    var initialEmission by remember { mutableStateOf(true) }

    // The effect restarts when a new flow is passed in, but the flag is already false by then, so
    // that flow's first value reaches onCollect.
    LaunchedEffect(flow) {
        flow.distinctUntilChanged().collect {
            if (!initialEmission) {
                onCollect(it)
            } else {
                initialEmission = false
            }
        }
    }
}

// Like CollectChanges, but the skip flag survives saved instance state
@Composable
internal fun <T> CollectWithInitialSkip(flow: Flow<T>, onCollect: (T) -> Unit) {
    // The saved flag stays false after the activity is recreated, so the first value collected
    // after a restore is delivered and not skipped.
    var initialEmission by rememberSaveable { mutableStateOf(true) }

    LaunchedEffect(flow) {
        flow.distinctUntilChanged().collect {
            if (!initialEmission) {
                onCollect(it)
            } else {
                initialEmission = false
            }
        }
    }
}

internal fun isPortrait(config: Configuration): Boolean {
    // A square screen fails this check and counts as landscape.
    return config.screenWidthDp < config.screenHeightDp
}

internal fun Configuration.analyticsOrientation(): EditionsReaderOrientation {
    return if (isPortrait(this)) {
        EditionsReaderOrientation.Portrait
    } else {
        EditionsReaderOrientation.Landscape
    }
}

/**
 * The comparisons are strict, so rectangles that only share an edge do not intersect.
 */
internal infix fun Rect.intersects(other: Rect): Boolean {
    return left < other.right &&
            right > other.left &&
            top < other.bottom &&
            bottom > other.top
}

internal fun IntSize.fitIn(outerSize: IntSize): IntSize {
    // Uses the smaller of the two ratios so both sides fit. For example, 200x100 fitted into
    // 100x100 gives scale 0.5 and a result of 100x50, and toInt truncates fractions.
    val scale = min(
        outerSize.width / width.toDouble(),
        outerSize.height / height.toDouble(),
    )
    return IntSize((width * scale).toInt(), (height * scale).toInt())
}
