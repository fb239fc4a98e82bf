/*
 * Hosts a puzzle view container inside Compose and passes it taps, layout size changes and
 * visibility changes through a ComposePuzzleManager. rememberPuzzleManager creates that manager
 * once, and only when crosswords are enabled and the page has a crosswords model; otherwise it
 * returns null. CrosswordsOverlay embeds the container with AndroidView and compares its
 * horizontal position with containerSize to switch visibility states. It calls puzzlesDidAppear
 * each time the state becomes Visible.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView

import fi.selbenix.editions.reader.crosswords.PuzzlesViewContainer
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.getConfiguration

@Composable fun CrosswordsOverlay(
    containerSize: IntSize,
    manager: ComposePuzzleManager,
) {
    // Starts as NotShown. Only a fully inside position makes it Visible, and only a Visible state
    // can become Invisible, so partial overlap keeps the current state.
    var puzzleVisibility by remember { mutableStateOf(Visibility.NotShown) }
    var puzzlesSize: IntSize? by remember { mutableStateOf(null) }

    AndroidView(
        factory = {
            PuzzlesViewContainer(it, {}, { manager.clearFocus() }).also { puzzlesContainer ->
                manager.setContainerView(it, puzzlesContainer)
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // The tap offset is local to this view and goes straight to the manager.
                detectTapGestures(onTap = { manager.handleTap(it) })
            }
            .onGloballyPositioned { layoutCoords ->
                val position = layoutCoords.localToRoot(Offset.Zero)
                val size = layoutCoords.size

                // Fully inside the container horizontally vs. completely outside it
                val isFullyInside = position.x >= 0 && position.x + size.width <= containerSize.width
                val isFullyOutside = position.x + size.width < 0 || position.x > containerSize.width

                // Example: with both widths 1080 and x = -540, the view is neither fully inside
                // nor fully outside, so nothing changes while it is half scrolled.
                if (isFullyInside && puzzleVisibility != Visibility.Visible) {
                    puzzleVisibility = Visibility.Visible
                } else if (isFullyOutside && puzzleVisibility == Visibility.Visible) {
                    puzzleVisibility = Visibility.Invisible
                }

                // The first layout always triggers a relayout because the size is null; after
                // that, only a changed size does.
                if (puzzlesSize == null || puzzlesSize != size) {
                    puzzlesSize = layoutCoords.size
                    manager.updatePuzzlesLayouts(size)
                }

            },
        update = {
            manager.invalidate()
        }
    )
    // The effect restarts on each visibility change, so a return from Invisible to Visible calls
    // puzzlesDidAppear again.
    LaunchedEffect(puzzleVisibility) {
        if (puzzleVisibility == Visibility.Visible) {
            manager.puzzlesDidAppear()
        }
    }
}

@Composable fun rememberPuzzleManager(
    page: Page,
    didStartFillingCrossword: () -> Unit
): ComposePuzzleManager? {
    // Crossword boxes show only when the reader's configuration (the app config's enableCrosswords) allows them.
    if (!getConfiguration().crosswordsConfig.enabled) return null
    val crosswordsModel = page.crosswordsModel ?: return null
    val localKeyboardController = LocalSoftwareKeyboardController.current

    // With no keys, remember keeps the first page, model, keyboard controller and callback even if
    // these arguments change later.
    return remember {
        ComposePuzzleManager(
            page,
            crosswordsModel,
            page.paths.fileSource.issueContentsDir.absolutePath,
            localKeyboardController,
            didStartFillingCrossword
        )
    }
}
