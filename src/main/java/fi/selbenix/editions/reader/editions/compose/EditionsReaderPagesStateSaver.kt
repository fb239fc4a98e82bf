/*
 * Saves only the current position and whether the grid was shown. restore rebuilds the layout from
 * the model, toolbar height and window size held by this saver, then switches to the grid layout
 * when the grid was saved. Zoom, scroll offset and any running transition are not saved, so they
 * return to their defaults.
 */
package fi.selbenix.editions.reader.editions.compose

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import kotlinx.coroutines.CoroutineScope

internal class EditionsReaderPagesStateSaver(
    private val model: EditionsReaderModel,
    private val toolbarHeight: Float,
    private val windowSize: IntSize,
    private val behavior: LazyLayoutBehavior,
    private val scope: CoroutineScope,
    private val imageProvider: EditionsReaderImageProvider
) : Saver<EditionsReaderPagesState, Bundle> {
    override fun restore(value: Bundle): EditionsReaderPagesState {
        // From API 33 the typed getParcelable is used; older versions use the deprecated untyped
        // call with a safe cast, so a missing key or wrong type gives null.
        val pos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            value.getParcelable("currentItem", Position::class.java)
        } else {
            @Suppress("DEPRECATION")
            value.getParcelable<Parcelable>("currentItem") as? Position
        }
        // Without a saved position, start at the first page; throws if the model has no pages.
        val position = pos ?: Position(model.contentIds.first())
        // Defaults to false, so a Bundle without this key restores the pages layout.
        val gridShown = value.getBoolean("restoreGrid", false)
        var layoutInfo = LayoutInfo(
            swiperSize = windowSize,
            toolbarHeight = toolbarHeight,
            model = model
        )
        if (gridShown) {
            layoutInfo = layoutInfo.layoutInfoGrid(currentItem = position)
        }
        return EditionsReaderPagesState(
            currentPosition = position,
            layoutInfo = layoutInfo,
            behavior = behavior,
            scope = scope,
            imageProvider = imageProvider
        )
    }

    override fun SaverScope.save(value: EditionsReaderPagesState): Bundle {
        val bundle = Bundle()
        // Position must be Parcelable for putParcelable; restore reads it back under the same key.
        bundle.putParcelable("currentItem", value.currentPosition)
        bundle.putBoolean("restoreGrid", value.mode == LayoutTransition.State.Grid)
        return bundle
    }
}
