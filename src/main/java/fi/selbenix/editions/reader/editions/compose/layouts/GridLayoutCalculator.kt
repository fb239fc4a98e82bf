/*
 * Places each spread of the model as a rectangle in a grid with columnCount columns. Padding and
 * item width come from the available width, and item height comes from the page aspect ratio for
 * two pages side by side. Cover and Back items are half width, and the left and right page rects
 * inside each item are fitted and vertically centred by the two private helpers. Ads reuse the
 * cell index of the item before them and are marked to be skipped.
 */
package fi.selbenix.editions.reader.editions.compose.layouts

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.compose.ItemLayoutAttributes
import fi.selbenix.editions.reader.editions.compose.Padding
import fi.selbenix.editions.reader.editions.compose.fitIn
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.round

internal fun calculateGridAttributes(
    columnCount: Int = 2,
    size: IntSize,
    model: EditionsReaderModel
): List<ItemLayoutAttributes> {
    // With no width or height there is nothing to lay out, so no attributes are produced.
    if (size.width == 0 || size.height == 0) {
        return listOf()
    }

    val pageSize = model.pageSize
    // Padding is 2% of the width, and the gaps are columnCount+1 wide. For example, width 1000
    // with 2 columns gives padding 20 and itemWidth floor((1000-60)/2) = 470.
    val padding = round(0.02f * size.width)
    val itemWidth = floor((size.width.toFloat() - (columnCount + 1) * padding) / columnCount)
    val indexedSpreads = model.spreads.withIndex()
    // Number of ads seen so far, ads do not take a grid cell of their own
    var adCount = 0

    // Half the item holds one page. For a 600x800 page the ratio is 0.75, so the height is
    // floor(235/0.75) = 313.
    val itemHeight = floor((itemWidth / 2) / (pageSize.width.toFloat() / pageSize.height))
    return indexedSpreads.map { (i, spread) ->
        val isAd = spread is EditionsSpreadModel.Ad
        if (isAd) {
            adCount++
        }
        // The ad count is raised before this line, so an ad takes the same cell index as the item
        // before it.
        val item = i - adCount
        val row = floor(item.toFloat() / columnCount).toInt()
        val column = item % columnCount

        // The cover is shifted by half an item, so it fills the right half of its cell:
        // floor(470/2)+20 = 255.
        val x = if (spread is EditionsSpreadModel.Cover) {
            floor(itemWidth / 2)
        } else {
            (itemWidth + padding) * column
        } + padding

        // This equals row*(itemHeight+padding)+padding, so row 1 with the numbers above starts at
        // 333.
        val y = row * padding + (itemHeight * row + padding)
        val width = if (spread is EditionsSpreadModel.Cover || spread is EditionsSpreadModel.Back) {
            ceil(itemWidth / 2)
        } else {
            itemWidth
        }

        ItemLayoutAttributes(
            index = i,
            rect = Rect(x, y, x + width, y + itemHeight),
            leftItemRect = when (spread) {
                is EditionsSpreadModel.Ad -> Rect.Zero
                is EditionsSpreadModel.Back -> leftItemRect(spread.page.size, IntSize(width = floor(itemWidth / 2.0).toInt(), height = itemHeight.toInt()))
                is EditionsSpreadModel.Cover -> Rect.Zero
                is EditionsSpreadModel.Spread -> leftItemRect(spread.left.size, IntSize(width = floor(itemWidth / 2.0).toInt(), height = itemHeight.toInt()))
            },
            rightItemRect = when (spread) {
                is EditionsSpreadModel.Ad -> Rect.Zero
                is EditionsSpreadModel.Back -> Rect.Zero
                is EditionsSpreadModel.Cover -> rightItemRect(spread.page.size, IntSize(width = floor(itemWidth / 2.0).toInt(), height = itemHeight.toInt()), leftRight = 0)
                is EditionsSpreadModel.Spread -> rightItemRect(spread.right.size, IntSize(width = floor(itemWidth / 2.0).toInt(), height = itemHeight.toInt()), leftRight = floor(itemWidth / 2).toInt())
            },
            padding = Padding.Zero,
            emptyList(),
            ids = spread.contentIds,
            skipFromGridLayout = isAd,
        )
    }
}

/**
 * The left page is pushed against the container's right edge, next to the spine. Flooring the top
 * and ceiling the bottom can make the rect one pixel taller than the fitted height.
 */
private fun leftItemRect(size: IntSize, containerSize: IntSize): Rect {
    val resized = size.fitIn(containerSize)
    val offsetY = (containerSize.height - resized.height) / 2.0f

    return Rect(
        left = (containerSize.width - resized.width).toFloat(),
        top = floor(offsetY),
        right = containerSize.width.toFloat(),
        bottom = ceil(offsetY) + resized.height
    )
}

/**
 * The right page starts at leftRight. That is 0 for a cover and half the item width for a spread,
 * so the page sits beside the left half.
 */
private fun rightItemRect(size: IntSize, containerSize: IntSize, leftRight: Int): Rect {
    val resized = size.fitIn(containerSize)
    val offsetY = (containerSize.height - resized.height) / 2.0f
    return Rect(
        left = leftRight.toFloat(),
        top = floor(offsetY),
        right = (leftRight + resized.width).toFloat(),
        bottom = ceil(offsetY) + resized.height
    )
}
