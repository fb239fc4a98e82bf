/*
 * Holds one snapshot of the reader's layout: per-item attributes (rects, padding, zoom, snapping
 * points, z order), a scroll offset kept in Compose state, and a transition state of Pages, Grid
 * or Running. Gestures and changes produce a new snapshot through copy rather than editing
 * attributes in place. Pans and offsets move the viewport or the zoomed item. Zoom methods rebuild
 * attributes through calculateAttributes with an AppliedZoom, while grid methods use
 * calculateGridAttributes and reorder z indexes. Size and model changes recompute the layout while
 * keeping the current item in view, and a Running snapshot ignores pan, offset and model updates.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.compose.layouts.AppliedZoom
import fi.selbenix.editions.reader.editions.compose.layouts.calculateAttributes
import fi.selbenix.editions.reader.editions.compose.layouts.calculateGridAttributes
import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min

/**
 * Offsets are in content coordinates: adding offsetState to a viewport point gives the point that
 * item rects are tested against, as the zoom and touch methods below do.
 */
internal class LayoutInfo(
    offset: Offset = Offset.Zero,
    val swiperSize: IntSize,
    val toolbarHeight: Float,
    val spacing: Int = 16,
    val model: EditionsReaderModel,
    val attributes: List<ItemLayoutAttributes> = calculateAttributes(swiperSize, spacing, model),
    val transition: LayoutTransition = LayoutTransition(),
    val columnCount: Int = 2
) {
    /**
     * Every id of every item, flattened in item order, so an item holding two ids contributes both
     * in sequence.
     */
    val ids: List<UUID> = attributes.map(ItemLayoutAttributes::ids).flatten().toList()

    private val contentSize: IntSize
        get() = attributes.contentSize

    /**
     * Only the last item is read, and an empty list yields zero, which makes maxOffset (0, 0).
     */
    private val List<ItemLayoutAttributes>.contentSize: IntSize
        get() {
            return if (isEmpty()) IntSize.Zero else last().let {
                IntSize(
                    (it.rect.right + it.padding.right).toInt(),
                    (it.rect.bottom - it.padding.bottom - it.padding.top).toInt()
                )
            }
        }

    val maxOffset: Offset
        get() = maxOffset(contentSize)

    /**
     * The scroll limit is how far content exceeds the viewport, with spacing added as room at the
     * bottom; content smaller than the viewport clamps to 0. Example: content 3000x1200, swiper
     * 1000x800 and spacing 16 give (2000, 416).
     */
    private fun maxOffset(contentSize: IntSize): Offset {
        val width = contentSize.width.toFloat() - swiperSize.width
        val height = contentSize.height.toFloat() + spacing - swiperSize.height
        return Offset(width.coerceAtLeast(0f), height.coerceAtLeast(0f))
    }

    /**
     * Each construction, including every copy, creates a fresh state seeded with the offset, so
     * writing to one snapshot's state does not reach snapshots copied from it earlier.
     */
    val offsetState: MutableState<Offset> = mutableStateOf(offset)

    val spreads: List<EditionsSpreadModel>
        get() = model.spreads

    val pageSize: IntSize = model.pageSize
    val originalPageSize: IntSize = model.originalPageSize
    val maxZoomFactor: Float = model.edition.maxZoomFactor

    /**
     * Overscroll allowance for the grid pan damping, a fifth of the viewport height: an 800 high
     * swiper allows 160.
     */
    val maxGridBounceDistance: Float = swiperSize.height * 0.20F

    // The column count is not carried over and falls back to its default
    fun copy(
        offset: Offset = offsetState.value,
        swiperSize: IntSize = this.swiperSize,
        toolbarHeight: Float = this.toolbarHeight,
        spacing: Int = this.spacing,
        model: EditionsReaderModel = this.model,
        attributes: List<ItemLayoutAttributes> = this.attributes,
        transition: LayoutTransition = this.transition.copy(zoomedItem = null)
    ): LayoutInfo {
        // The default transition clears zoomedItem, so any copy drops it unless a transition is
        // passed, as layoutInfoWithZoom does.
        return LayoutInfo(offset, swiperSize, toolbarHeight, spacing, model, attributes, transition)
    }

    /**
     * Switches to the grid, scrolled so the current item's center sits in the middle of the area
     * below the toolbar. Example: center y 1200, height 1000 and toolbar 100 give 1200 - 450 - 100
     * = 650, then clamped between -100 and the grid's own max y. A missing item counts as center
     * 0, which clamps to -toolbarHeight, the top.
     */
    fun layoutInfoGrid(currentItem: Position, size: IntSize = swiperSize): LayoutInfo {
        val gridItems = calculateGridAttributes(columnCount, size, model)
        val item = gridItems.firstOrNull { it.ids.contains(currentItem.modelItemId) }
        val height = size.height.toFloat()
        val gridPositionY = (item?.rect?.center?.y ?: 0f)
            .minus((height - toolbarHeight) / 2)
            .minus(toolbarHeight).coerceIn(-toolbarHeight, maxOffset(gridItems.contentSize).y)
        val updatedOffset = Offset(0f, gridPositionY)
        // Rows near the current item get the highest z index, and this layout is passed to the new
        // Grid transition together with 0.
        return this.copy(
            offset = updatedOffset,
            swiperSize = size,
            attributes = sortZIndex(gridItems.indexOfFirst { it.ids.contains(currentItem.modelItemId) }, gridItems),
            transition = LayoutTransition(0f, LayoutTransition.State.Grid, this)
        )
    }

    /**
     * Advances an in-progress move from pages to grid by one step. It builds the grid at offset
     * zero, shifts it so that viewport point offsetCurrent lands on the current item's center,
     * blends that with the source layout, then adds offsetAdjust and reorders z indexes around the
     * current item.
     */
    fun layoutInfoWithGridTransition(
        currentItem: Position,
        distance: Float,
        offsetCurrent: Offset,
        offsetAdjust: Offset
    ): LayoutInfo {
        // 1) Grid Layout
        val gridItems = calculateGridAttributes(columnCount, swiperSize, model)
        val gridLayoutInfo = this.copy(
            offset = Offset(0f, 0f),
            swiperSize = swiperSize,
            attributes = gridItems,
            transition = LayoutTransition(1f, LayoutTransition.State.Running, this)
        )

        // 2) Shift the grid offset by the center of the current item
        val gridItemCenterPan = gridLayoutInfo.attributes
            .firstOrNull { it.ids.contains(currentItem.modelItemId) }
            ?.rect
            ?.center
        val gridItemCenterX = gridItemCenterPan?.x ?: 0f
        val gridItemCenterY = gridItemCenterPan?.y ?: 0f
        val gridOffsetPan = Offset(gridItemCenterX, gridItemCenterY)
        val gridLayoutInfoAdjusted = gridLayoutInfo.copy(
            offset = gridLayoutInfo.offsetState.value.minus(offsetCurrent).plus(gridOffsetPan)
        )

        // 3) Interpolate between the current layout transition source and the grid layout
        val sourceLayoutInfo = this.transition.sourceInfo ?: this
        // Progress grows by multiplying with distance and is capped at 1. Example: 0.5 and 1.5
        // give 0.75, which reaches the blend as 0.25. Taking the transition's sourceInfo when
        // present, and handing that same source to the new transition below, keeps each step
        // blending from one fixed layout rather than from the previous blend.
        val nextTransitionProgress = min(1f, transition.progress * distance)
        val interpolatedLayoutInfo = interpolateLayoutInfo(
            sourceLayoutInfo,
            gridLayoutInfoAdjusted,
            1 - nextTransitionProgress,
            ::linealInterpolation
        )
        // offsetAdjust is added after blending, so it is not scaled by the progress.
        val offsetWithAdjustment = interpolatedLayoutInfo.offsetState.value.plus(offsetAdjust)

        return interpolatedLayoutInfo
            .copy(
                offset = offsetWithAdjustment,
                attributes = sortZIndex(
                    interpolatedLayoutInfo.attributes.indexOfFirst {
                        it.ids.contains(
                            currentItem.modelItemId
                        )
                    },
                    interpolatedLayoutInfo.attributes
                ),
                transition = LayoutTransition(
                    nextTransitionProgress,
                    LayoutTransition.State.Running,
                    sourceLayoutInfo
                )
            )
    }

    /**
     * Running ignores the call. Grid takes only the new y, unclamped. Pages clamps the given x
     * into 0..maxOffset.x and leaves the layout's y untouched.
     */
    fun layoutInfoWithOffset(offset: Offset): LayoutInfo {
        return when (transition.state) {
            LayoutTransition.State.Running -> {
                this
            }
            LayoutTransition.State.Grid -> {
                val offsetX = offsetState.value.x
                val offsetY = offset.y
                val updatedOffset = Offset(offsetX, offsetY)
                this.copy(offset = updatedOffset)
            }
            LayoutTransition.State.Pages -> {
                val xOffset = offset.x
                    .coerceIn(0f, maxOffset.x)
                // Vertical scrolling inside a zoomed page moves that item's rect instead of the
                // offset's y. Only the first item with zoom above 1 is moved.
                val indexOfItemWithZoom = attributes.indexOfFirst { it.zoom > 1f }
                if (indexOfItemWithZoom == -1) {
                    val offsetY = offsetState.value.y
                    return copy(offset = Offset(xOffset, offsetY))
                }
                val adjustableItem = attributes[indexOfItemWithZoom]
                // For a taller item, -offset.y is added to its current top. Example: a 1500 high
                // item in a 1000 container gives bottomEdge -500, so the top stays within -500..0.
                // Shorter items are centered instead, and floor keeps the top on whole pixels.
                val yPan = -offset.y
                val heightItem = adjustableItem.rect.bottom - adjustableItem.rect.top
                val heightContainer = swiperSize.height
                val bottomEdge = heightContainer - heightItem
                val updatedItemY = if (heightContainer > heightItem) {
                    (heightContainer - heightItem) / 2f
                } else {
                    (adjustableItem.rect.top + yPan).coerceIn(bottomEdge, 0f)
                }
                val updatedItem = adjustableItem.moveTo(
                    Offset(
                        x = adjustableItem.rect.left,
                        y = floor(updatedItemY)
                    )
                )

                return copy(
                    offset = Offset(xOffset, offsetState.value.y),
                    attributes = attributes
                        .toMutableList()
                        .apply {
                            set(indexOfItemWithZoom, updatedItem)
                        }
                )
            }
        }
    }

    /**
     * Applies a drag delta by subtracting it from the offset, so a positive delta moves toward
     * lower offsets. Running ignores it.
     */
    fun layoutInfoWithPan(offset: Offset): LayoutInfo {
        return when (transition.state) {
            LayoutTransition.State.Running -> {
                this
            }
            LayoutTransition.State.Grid -> {
                val offsetY = offsetState.value.y

                val pannedOffsetY = offsetY - offset.y

                val clampedOffsetY = pannedOffsetY.coerceIn(-toolbarHeight, maxOffset.y)

                // Distance beyond the allowed range, zero while inside it, so in-range pans keep
                // scale 1 and move fully.
                val bounceFactor = abs(pannedOffsetY - clampedOffsetY)

                val maxDistance = maxGridBounceDistance

                // Damps the pan linearly with overscroll. Example: overscroll 80 with a 160 limit
                // moves half as far, and at the limit or past it the grid stops.
                val scale = (1 - (bounceFactor / maxDistance)).coerceAtLeast(0f)

                // The damped offset itself is not clamped, so overscroll remains in this snapshot.
                val updatedOffset = Offset(offsetState.value.x, offsetY - scale * offset.y)

                this.copy(offset = updatedOffset)
            }
            LayoutTransition.State.Pages -> {
                val xOffset = (offsetState.value.x - offset.x)
                    .coerceIn(0f, maxOffset.x)
                val indexOfItemWithZoom = attributes.indexOfFirst { it.zoom > 1f }
                if (indexOfItemWithZoom == -1) {
                    val offsetY = offsetState.value.y
                    return copy(
                        offset = Offset(xOffset, offsetY)
                    )
                }
                val adjustableItem = attributes[indexOfItemWithZoom]
                // A zoomed item that fits the viewport height has nothing to scroll vertically, so
                // only x changes.
                if ((adjustableItem.rect.bottom - adjustableItem.rect.top) <= swiperSize.height) {
                    val offsetY = offsetState.value.y
                    return copy(
                        offset = Offset(xOffset, offsetY)
                    )
                }

                // Unlike layoutInfoWithOffset, the delta is added to the top without negation. The
                // top stays within (viewport height - item height)..0, so neither edge leaves the
                // viewport. Example: a 1500 item in a 1000 viewport with top -400 and delta -200
                // gives -600, clamped to -500.
                val yPan = offset.y
                val newYPos = adjustableItem.rect.top + yPan
                val updatedItem = adjustableItem.moveTo(
                    Offset(
                        adjustableItem.rect.left,
                        newYPos.coerceIn(swiperSize.height - (adjustableItem.rect.bottom - adjustableItem.rect.top), 0f)
                    )
                )
                return copy(
                    offset = Offset(xOffset, offsetState.value.y),
                    attributes = attributes
                        .toMutableList()
                        .apply {
                            set(indexOfItemWithZoom, updatedItem)
                        }
                )
            }
        }
    }

    /**
     * Items in the same grid row as the item at index get zIndex 0, and zIndex drops by one per
     * row of distance, counting rows with skipFromGridLayout items removed. Example: 2 columns,
     * index 5, nothing skipped: the target is row 2, items 4 and 5 get 0, and items 0 and 1 get
     * -2. An out-of-range index, such as -1 from a failed lookup, falls back to each item's own
     * index.
     */
    fun sortZIndex(
        index: Int,
        attributes: List<ItemLayoutAttributes>,
        columnCount: Int = this.columnCount
    ): List<ItemLayoutAttributes> {
        if (index < 0 || index >= attributes.size)
            return attributes
                .map { it.copy(zIndex = it.index.toFloat()) }
        val pageInsertedAtIndex = index.minus(attributes.subList(0, index).count { it.skipFromGridLayout })
        var skippedCount = 0
        return attributes.mapIndexed { realIndex, item ->
            if (item.skipFromGridLayout) {
                // The counter already includes the current item when it is skipped, so that item
                // takes the page index of the page before it.
                skippedCount++
            }
            val pageIndex = realIndex - skippedCount
            val score = pageInsertedAtIndex / columnCount - pageIndex / columnCount
            item.copy(zIndex = -abs(score).toFloat())
        }
    }

    /**
     * Finds the item by id. An unknown id yields -1 and so the fallback above.
     */
    fun sortZIndex(
        topPosition: Position,
        attributes: List<ItemLayoutAttributes>
    ): List<ItemLayoutAttributes> {
        val index = attributes.indexOfFirst {
            it.ids.contains(topPosition.modelItemId)
        }
        return sortZIndex(index, attributes)
    }

    /**
     * Multiplies the zoom of the item under focusPoint by gestureZoom, so repeated calls compound.
     * A point outside every item leaves the layout unchanged. The item grows around the focus
     * point, and corrected is how far that point drifts, offsetInItem times (gestureZoom - 1).
     * Example: a focus 100 px into the item with gestureZoom 2 drifts 100 px, and x shifts by that
     * amount less scrollPoint.x.
     */
    fun layoutInfoWithZoom(
        focusPoint: Offset,
        gestureZoom: Float,
        scrollPoint: Offset,
        currentAttribute: ItemLayoutAttributes? = null
    ): LayoutInfo {
        val focusPointInItem = offsetState.value + focusPoint
        val itemWithZoomIndex = attributes.indexOfFirst {
            it.rect.contains(focusPointInItem)
        }
        if (itemWithZoomIndex == -1) {
            return this
        }
        val currentItem = attributes[itemWithZoomIndex]
        val offsetInItem = Offset(
            focusPointInItem.x - currentItem.rect.left,
            focusPointInItem.y - currentItem.rect.top
        )
        val scrollPointInItem = offsetInItem * gestureZoom
        val corrected = scrollPointInItem - offsetInItem

        val dZoom = attributes[itemWithZoomIndex].zoom * gestureZoom
        // The new top of the item is the current top minus the vertical drift plus scrollPoint.y,
        // floored to whole pixels.
        val dPan = floor(scrollPoint.y + (currentItem.rect.top - corrected.y))

        val calculatedAttributes = calculateAttributes(
            swiperSize,
            spacing,
            model,
            AppliedZoom(itemWithZoomIndex, dZoom, dPan)
        )

        // While the recomputed item still has left padding, the change in that padding is taken
        // out of x so it is not counted as movement.
        val offsetX = if (calculatedAttributes[itemWithZoomIndex].padding.left > 0) {
                val marginDifference = currentItem.padding.left - calculatedAttributes[itemWithZoomIndex].padding.left
                corrected.x - marginDifference + offsetState.value.x - scrollPoint.x
            } else {
                corrected.x + offsetState.value.x - scrollPoint.x
            }

        return this.copy(
            offset = Offset(offsetX, offsetState.value.y),
            attributes = calculatedAttributes,
            transition = this.transition.copy(zoomedItem = currentAttribute)
        )
    }

    /**
     * Here gestureZoom is the item's total zoom, not a factor: it goes to AppliedZoom unchanged,
     * and only the ratio extraZoom scales the geometry. Example: zoom 2 and gestureZoom 3 give
     * extraZoom 1.5.
     */
    fun layoutInfoWithZoomStable(focusPoint: Offset, gestureZoom: Float): LayoutInfo {
        val toGlobalCoordinates = offsetState.value + focusPoint
        val itemSelectedIndex = attributes.indexOfFirst {
            it.rect.contains(toGlobalCoordinates)
        }
        if (itemSelectedIndex == -1) {
            return this
        }

        val extraZoom = gestureZoom / attributes[itemSelectedIndex].zoom

        val itemSelected = attributes[itemSelectedIndex]
        val pointerPositionInSelectedItem = toGlobalCoordinates - itemSelected.rect.topLeft
        val focusScaledInItemSelected = pointerPositionInSelectedItem * extraZoom

        // Center of the visible area in content coordinates
        val center = offsetState.value + Offset(swiperSize.width / 2f, swiperSize.height / 2f)

        val difference = focusScaledInItemSelected - pointerPositionInSelectedItem
        // Vector from the touch point to the viewport center, in content coordinates, used in both
        // the vertical and horizontal placement below.
        val scaledCoordinates = center - toGlobalCoordinates

        val newHeightOfItemSelected = itemSelected.rect.run { (bottom - top) * extraZoom }
        val containerHeight = swiperSize.height.toFloat()
        // A shorter item is centered vertically. A taller one is clamped so its top stays between
        // viewport height minus item height and 0. The result is floored to whole pixels.
        val dPan = floor(
            if (newHeightOfItemSelected < containerHeight) {
                (containerHeight - newHeightOfItemSelected) / 2
            } else {
                val bottomEdge = swiperSize.height - newHeightOfItemSelected
                (scaledCoordinates.y + (itemSelected.rect.top - difference.y))
                    .coerceIn(if (bottomEdge > 0f) 0f else bottomEdge, 0f)
            }
        )

        val calculatedAttributes = calculateAttributes(
            swiperSize,
            spacing,
            model,
            AppliedZoom(itemSelectedIndex, gestureZoom, dPan)
        )

        val newItemSelected = calculatedAttributes[itemSelectedIndex]
        val offsetX = run {
            val marginDifference =
                itemSelected.padding.left - newItemSelected.padding.left
            // A page wider than the viewport is clamped so the viewport stays inside it, from its
            // left edge to its right edge minus the viewport width. A narrower page snaps to its
            // first snapping point, or keeps x if it has none.
            if (newItemSelected.rect.run { right - left } > swiperSize.width) {
                (difference.x - marginDifference + offsetState.value.x - scaledCoordinates.x)
                    .coerceIn(
                        newItemSelected.rect.left,
                        newItemSelected.rect.right - swiperSize.width
                    )
            } else {
                newItemSelected.snappingPoints.firstOrNull()
                    ?: offsetState.value.x
            }
        }

        return this.copy(
            offset = Offset(offsetX, offsetState.value.y),
            attributes = calculatedAttributes
        )
    }

    /**
     * Relayouts for a new viewport size. If the zoomed item is the current one, its zoom and top
     * are kept, and x keeps the same share of the item's width past its snapping point. Otherwise
     * all zoom is dropped and x snaps to the current item. Example: 500 px past the snap point of
     * a 2000 wide item becomes 400 on a 1600 wide one.
     */
    fun layoutWithSize(size: IntSize, currentItem: Position): LayoutInfo {
        attributes.find { it.zoom > 1f }?.let { zoomedItem ->
            if (zoomedItem.ids.contains(currentItem.modelItemId)) {
                val newAttributes = calculateAttributes(
                    size,
                    spacing,
                    model,
                    AppliedZoom(attributes.indexOf(zoomedItem), zoomedItem.zoom, zoomedItem.rect.top)
                )
                val newItemOffset = newAttributes.offsetForItem(currentItem)
                val currentItemOffset = attributes.offsetForItem(currentItem)
                val currentScreenOffsetX = offsetState.value.x - currentItemOffset.x

                val currentItemSelected = attributes.find {
                    it.ids.contains(currentItem.modelItemId)
                } ?: return this
                val actualItemSelected = newAttributes.find {
                    it.ids.contains(currentItem.modelItemId)
                } ?: return this
                val realOffsetComparedToZoom = currentScreenOffsetX / currentItemSelected.rect.run { right - left }
                val zoomOffsetReal = actualItemSelected.rect.run { right - left } * realOffsetComparedToZoom

                return copy(
                    offset = Offset(newItemOffset.x + zoomOffsetReal, newItemOffset.y),
                    swiperSize = size,
                    attributes = newAttributes
                )
            }
        }

        val calculatedAttributes = calculateAttributes(size, spacing, model)
        return this.copy(offset = calculatedAttributes.offsetForItem(currentItem), swiperSize = size, attributes = calculatedAttributes)
    }

    /**
     * The model parameter shadows the property, so attributes are built from the new model. Pages
     * snaps x to the current item, Grid keeps the present offset unclamped, and a Running
     * transition ignores the new model.
     */
    fun layoutWithUpdateModel(model: EditionsReaderModel, currentItem: Position): LayoutInfo {
        return when (transition.state) {
            LayoutTransition.State.Pages -> {
                val calculatedAttributes = calculateAttributes(swiperSize, spacing, model)
                return this.copy(
                    offset = calculatedAttributes.offsetForItem(currentItem),
                    model = model,
                    attributes = calculatedAttributes
                )
            }
            LayoutTransition.State.Grid -> {
                val gridItems = calculateGridAttributes(columnCount, swiperSize, model)
                return this.copy(
                    model = model,
                    attributes = gridItems
                )
            }
            LayoutTransition.State.Running -> this
        }
    }

    /**
     * Snaps x to the item holding the current id while keeping y. A two-page item has one snapping
     * point per id, picked by the id's position: ids [a, b] with current b give snappingPoints[1].
     * An id found in no item returns the current offset.
     */
    private fun List<ItemLayoutAttributes>.offsetForItem(currentItem: Position): Offset {
        return firstOrNull { it.ids.contains(currentItem.modelItemId) }?.let {
            if (it.snappingPoints.size == 2) {
                val index = it.ids.indexOf(currentItem.modelItemId)
                Offset(it.snappingPoints[index], offsetState.value.y)
            } else {
                Offset(it.snappingPoints[0], offsetState.value.y)
            }
        } ?: offsetState.value
    }

    /**
     * Settles into a pages layout. Zoom is dropped, z order centers on position, y resets to 0 and
     * x snaps to the item, with a transition built from 1f and the Pages state.
     */
    fun stableLayoutInfo(position: Position): LayoutInfo {
        val calculatedAttributes = calculateAttributes(swiperSize, spacing, model)
        val sortedAttributes = sortZIndex(
            calculatedAttributes.indexOfFirst { it.ids.contains(position.modelItemId) },
            calculatedAttributes
        )

        return copy(
            offset = sortedAttributes.stableOffsetForItem(position),
            attributes = sortedAttributes,
            transition = LayoutTransition(1f, LayoutTransition.State.Pages)
        )
    }

    /**
     * Picks the snapping point as offsetForItem does, but sets y to 0 instead of the current y.
     */
    private fun List<ItemLayoutAttributes>.stableOffsetForItem(position: Position): Offset {
        return firstOrNull { it.ids.contains(position.modelItemId) }?.let {
            if (it.snappingPoints.size == 2) {
                val index = it.ids.indexOf(position.modelItemId)
                Offset(it.snappingPoints[index], 0F)
            } else {
                Offset(it.snappingPoints[0], 0F)
            }
        } ?: offsetState.value
    }

    /**
     * Takes a viewport point and hits the first item rect. It answers false only if some id of
     * that item belongs to a spread whose isZoomable is false. A missing item or spread counts as
     * zoomable, so a touch between pages returns true.
     */
    fun offsetIsInAZoomableItem(offset: Offset): Boolean {
        val touchPoint = offsetState.value + offset
        var result = true
        attributes.firstOrNull { it.rect.contains(touchPoint) }?.let {
            for (id in it.ids) {
                val spread = model.spreads.firstOrNull { it.contentIds.contains(id) }
                if (spread != null && !spread.isZoomable()) {
                    result = false
                    break
                }
            }
        }
        return result
    }

    /**
     * Drops all zoom while keeping the same content under the view. For each item starting left of
     * the current x, the loss in width plus horizontal padding is subtracted from x. Example: one
     * item left of x=2500 that shrinks from 3000 to 1000 gives x=500. Old and new attributes are
     * matched by index. A new LayoutInfo is built, so transition and columnCount return to their
     * defaults.
     */
    fun resetZoom(): LayoutInfo {
        val xPoint = offsetState.value.x
        val calculatedAttributes = calculateAttributes(swiperSize, spacing, model)

        val newXSum = attributes.foldIndexed(0f) { index, sum, item ->
            if (item.rect.left < xPoint) {
                val newItem = calculatedAttributes[index]
                val oldWidth = item.rect.run { right - left } + item.padding.width
                val newWidth = newItem.rect.run { right - left } + newItem.padding.width
                sum + (oldWidth - newWidth)
            } else sum
        }
        return LayoutInfo(
            offset = offsetState.value.copy(x = xPoint - newXSum),
            swiperSize = swiperSize,
            toolbarHeight = toolbarHeight,
            spacing = spacing,
            model = model,
            attributes = calculatedAttributes
        )
    }

    /**
     * The point is tested against item rects as given, with no offset added, unlike the touch
     * methods above. It returns null when nothing is hit. Otherwise zoom is dropped and x snaps to
     * the hit page: for a two-page item, the left snapping point if the point is in the item's
     * left half, else the right one.
     */
    fun resetZoom(offset: Offset): LayoutInfo? {
        return attributes.indexOfFirst { it.rect.contains(offset) }.let { index ->
            if (index == -1) return null
            val isLeftHalf = attributes[index].run {
                if (snappingPoints.size == 2) {
                    (offset.x < rect.left + ((rect.right - rect.left) / 2))
                } else {
                    true
                }
            }

            val calculatedAttributes = calculateAttributes(swiperSize, spacing, model)
            val newOffset = calculatedAttributes[index].let { item ->
                if (item.snappingPoints.size == 2) {
                    if (isLeftHalf) {
                        item.snappingPoints[0]
                    } else {
                        item.snappingPoints[1]
                    }
                } else {
                    item.snappingPoints[0]
                }
            }
            // y is kept, and the copy below keeps the transition but clears zoomedItem.
            val updatedOffset = Offset(newOffset, offsetState.value.y)

            copy(
                offset = updatedOffset,
                attributes = calculatedAttributes
            )
        }
    }
}
