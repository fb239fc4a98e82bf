/*
 * Lays out every spread of the reader model as a rectangle on one horizontal strip and pads each
 * one so its pages sit centred in a viewport of the given size. In portrait a page is fitted into
 * the whole viewport, and in landscape into half of it. Each spread is sized by its kind (Ad,
 * Back, Cover or Spread), and its padding and its per-page rects are worked out from that size.
 * The running start offset then moves past the item's right padding plus spacing. An optional
 * AppliedZoom scales only the spread at its index and sets that spread's top position.
 */
package fi.selbenix.editions.reader.editions.compose.layouts

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.compose.ItemLayoutAttributes
import fi.selbenix.editions.reader.editions.compose.Padding
import fi.selbenix.editions.reader.editions.compose.fitIn
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Returns one ItemLayoutAttributes per entry of model.spreads, in the same order and tagged with
 * its position. A model with no spreads gives an empty list, and so does a viewport of zero width
 * or height.
 */
internal fun calculateAttributes(
    size: IntSize,
    spacing: Int,
    model: EditionsReaderModel,
    zoom: AppliedZoom? = null
): List<ItemLayoutAttributes> {
    val pageWidth = size.width
    // A zero dimension returns early, before any page is fitted into an empty area.
    if (pageWidth == 0) {
        return emptyList()
    }

    val pageHeight = size.height
    if (pageHeight == 0) {
        return emptyList()
    }

    val isPortrait = LayoutUtils.isPortrait(size)

    // In landscape a single page gets half of the width
    val singlePageSize =  if (isPortrait) {
        size
    } else {
        // Integer division drops an odd pixel, so a 1081-wide landscape viewport gives each page a
        // 540-wide half.
        IntSize(pageWidth / 2, pageHeight)
    }

    val spreadsCount = model.spreads.size
    val results = mutableListOf<ItemLayoutAttributes>()
    // This is the x offset in pixels where the next item's slot begins. It is advanced with toInt
    // at the end of each pass, so fractional edges are truncated.
    var currentItemStartPosition = 0

    for (index in 0 until spreadsCount) {
        var leftItemRect: Rect
        var rightItemRect: Rect
        // Portrait Spread items record two start offsets, one per page. Every other case records a
        // single offset equal to the slot start.
        val startPositionArr = mutableListOf<Float>()
        var padding: Padding
        var itemSize: IntSize

        // This is zoom.zoom only for the spread whose index matches the zoom; every other spread
        // gets 1.
        val zoomFactor = zoomForIndex(index, zoom)
        val item = model.spreads[index]

        if (isPortrait) {
            when (item) {
                is EditionsSpreadModel.Ad -> {
                    // Ads get no padding
                    startPositionArr.add(currentItemStartPosition.toFloat())
                    // Ads fill the whole viewport and have no page rects.
                    leftItemRect = Rect.Zero
                    rightItemRect = leftItemRect
                    itemSize = IntSize(pageWidth, pageHeight)
                    padding = Padding.Zero
                }
                is EditionsSpreadModel.Back, is EditionsSpreadModel.Cover -> {

                    val page: Page = when (item) {
                        is EditionsSpreadModel.Back -> item.page
                        is EditionsSpreadModel.Cover -> item.page
                        else -> throw IllegalStateException("Unexpected spread type")
                    }
                    // The fitted size is scaled by the zoom factor and floored. For example, a
                    // fitted width of 540 at zoom 1.5 becomes 810.
                    val pageSize = page.size.fitIn(singlePageSize)
                    val pageWidthResized = floor((pageSize.width * zoomFactor).toDouble()).toFloat().toInt()
                    val pageHeightResized = floor((pageSize.height * zoomFactor).toDouble()).toFloat().toInt()
                    // Leftover width is split with the odd pixel on the right. For example, 1080 −
                    // 1001 = 79 gives 39 on the left and 40 on the right. A page wider than the
                    // viewport after zoom gets 0 on both sides.
                    var horizontalPadding = pageWidth - pageWidthResized
                    if (horizontalPadding < 0) horizontalPadding = 0
                    val horizontalPadding1 = horizontalPadding / 2
                    val horizontalPadding2 = horizontalPadding - horizontalPadding1

                    val left = max(horizontalPadding1, 0)
                    val right = max(horizontalPadding2, 0)

                    var verticalPadding = pageHeight - pageHeightResized
                    if (verticalPadding < 0) verticalPadding = 0
                    val top = verticalPadding / 2
                    val bottom = verticalPadding - top

                    val paddingTop = max(top, 0)
                    val paddingBottom = max(bottom, 0)

                    startPositionArr.add(currentItemStartPosition.toFloat())
                    itemSize = IntSize(pageWidthResized, pageHeightResized)
                    padding = Padding(left, paddingTop, right, paddingBottom)
                    // A Back page is reported in the left rect and a Cover page in the right rect,
                    // matching which half of a spread each one occupies.
                    if (item is EditionsSpreadModel.Back) {
                        leftItemRect = Rect(0F, 0F, pageWidthResized.toFloat(), pageHeightResized.toFloat())
                        rightItemRect = Rect.Zero
                    } else if (item is EditionsSpreadModel.Cover) {
                        rightItemRect = Rect(0F, 0F, pageWidthResized.toFloat(), pageHeightResized.toFloat())
                        leftItemRect = Rect.Zero
                    } else {
                        throw IllegalStateException("Unexpected spread type")
                    }
                }
                is EditionsSpreadModel.Spread -> {
                    // Fit each page into the single page area
                    val pageSize1 = item.left.size.fitIn(singlePageSize)
                    val pageSize2 = item.right.size.fitIn(singlePageSize)
                    val pageWidth1 = floor((pageSize1.width * zoomFactor).toDouble()).toFloat().toInt()
                    val pageWidth2 = floor((pageSize2.width * zoomFactor).toDouble()).toFloat().toInt()
                    val pageHeight1 = floor((pageSize1.height * zoomFactor).toDouble()).toFloat().toInt()
                    val pageHeight2 = floor((pageSize2.height * zoomFactor).toDouble()).toFloat().toInt()
                    // The item is both pages side by side and as tall as the taller page.
                    val combinedWidth = pageWidth1 + pageWidth2
                    val combinedHeight = max(pageHeight1, pageHeight2)

                    // Each side is padded by half of the width its own page leaves in the
                    // viewport. For example, pageWidth 1080 and pageWidth1 540 give 270.
                    val leftPadding = max((pageWidth - pageWidth1) / 2, 0)
                    val rightPadding = max((pageWidth - pageWidth2) / 2, 0)

                    // Equalize the top and bottom padding if one page is of a different height than another
                    val verticalPadding1 = pageHeight - pageHeight1
                    val verticalPadding2 = pageHeight - pageHeight2
                    // The smaller halves are used, so padding follows the taller page. For
                    // example, vertical gaps of 101 and 200 give top min(50, 100) = 50 and bottom
                    // min(51, 100) = 51.
                    val topPadding = max(min(verticalPadding1 / 2, verticalPadding2 / 2), 0)
                    val bottomPadding = max(
                        min(
                            verticalPadding1 / 2 + verticalPadding1 % 2,
                            verticalPadding2 / 2 + verticalPadding2 % 2
                        ),
                        0
                    )

                    startPositionArr.add(currentItemStartPosition.toFloat())
                    // The second page's offset is shifted by the left page's fitted width before
                    // zoom, not by the zoomed pageWidth1.
                    startPositionArr.add(currentItemStartPosition.toFloat() + pageSize1.width.toFloat())
                    itemSize = IntSize(combinedWidth, combinedHeight)
                    padding = Padding(leftPadding, topPadding, rightPadding, bottomPadding)
                    // The shorter page is pushed down by half the height difference, with its top
                    // floored. For example, heights 800 and 805 put the left page's top at
                    // floor(2.5) = 2. The taller page keeps an offset of 0.
                    var leftVerticalOffset = pageHeight2 - pageHeight1
                    if (leftVerticalOffset < 0) leftVerticalOffset = 0
                    val leftHalfOffset = leftVerticalOffset / 2f
                    leftItemRect = Rect(0F,
                        floor(leftHalfOffset),
                        pageWidth1.toFloat(),
                        ceil(leftHalfOffset) + pageHeight1)
                    var rightVerticalOffset = pageHeight1 - pageHeight2
                    if (rightVerticalOffset < 0) rightVerticalOffset = 0
                    val rightHalfOffset = rightVerticalOffset / 2f
                    // The right page's rect starts where the left page ends, at x = pageWidth1.
                    rightItemRect = Rect(pageWidth1.toFloat(),
                        floor(rightHalfOffset),
                        pageWidth2 + pageWidth1.toFloat(),
                        ceil(rightHalfOffset) + pageHeight2)
                }
            }
        } else {
            // In landscape every item, spreads included, records a single start offset.
            startPositionArr.add(currentItemStartPosition.toFloat())
            when (item) {
                is EditionsSpreadModel.Ad -> {
                    // Ads get no padding
                    padding = Padding.Zero
                    leftItemRect = Rect.Zero
                    rightItemRect = leftItemRect
                    itemSize = IntSize(pageWidth, pageHeight)
                }
                is EditionsSpreadModel.Back -> {
                    // As in portrait, the page is fitted into its half-width area and then scaled
                    // by the zoom factor.
                    val pageSize = item.page.size.fitIn(singlePageSize)
                    val pageWidthResized = floor((pageSize.width * zoomFactor).toDouble()).toFloat().toInt()
                    val pageHeightResized = floor((pageSize.height * zoomFactor).toDouble()).toFloat().toInt()
                    // The outer side centers the page in its half, the inner side fills the rest of the width
                    val horizontalSpace = pageWidth - pageWidthResized * 2
                    // For example, pageWidth 1920 and a page 900 wide give horizontalSpace 120,
                    // outer 60 and inner 1920 − 60 − 900 = 960, which together fill the full
                    // width.
                    var outerPadding = horizontalSpace / 2
                    val innerPadding: Int
                    if (outerPadding > 0) {
                        innerPadding = max(pageWidth - outerPadding - pageWidthResized + horizontalSpace % 2, 0)
                    } else {
                        innerPadding = max(pageWidth - pageWidthResized, 0)
                        outerPadding = 0
                    }
                    // The odd pixel goes to the bottom: a gap of 101 gives 50 on top and 51 below.
                    // A page taller than the viewport clamps both to 0.
                    val verticalPadding = pageHeight - pageHeightResized
                    val paddingTop = max(verticalPadding / 2, 0)
                    val paddingBottom = max(verticalPadding / 2 + verticalPadding % 2, 0)

                    itemSize = IntSize(pageWidthResized, pageHeightResized)
                    // For Back, the outer padding is on the left and the inner padding on the
                    // right.
                    padding = Padding(outerPadding, paddingTop, innerPadding, paddingBottom)
                    leftItemRect = Rect(0F, 0F, pageWidthResized.toFloat(), pageHeightResized.toFloat())
                    rightItemRect = Rect.Zero
                }
                is EditionsSpreadModel.Cover -> {
                    val pageSize = item.page.size.fitIn(singlePageSize)
                    val pageWidthResized = floor((pageSize.width * zoomFactor).toDouble()).toFloat().toInt()
                    val pageHeightResized = floor((pageSize.height * zoomFactor).toDouble()).toFloat().toInt()
                    // The outer side centers the page in its half, the inner side fills the rest of the width
                    val horizontalSpace = pageWidth - pageWidthResized * 2
                    var outerPadding = horizontalSpace / 2
                    val innerPadding: Int
                    if (outerPadding > 0) {
                        innerPadding = max(pageWidth - outerPadding - pageWidthResized + horizontalSpace % 2, 0)
                    } else {
                        innerPadding = max(pageWidth - pageWidthResized, 0)
                        outerPadding = 0
                    }
                    val verticalPadding = pageHeight - pageHeightResized
                    val paddingTop = max(verticalPadding / 2, 0)
                    val paddingBottom = max(verticalPadding / 2 + verticalPadding % 2, 0)

                    itemSize = IntSize(pageWidthResized, pageHeightResized)
                    // Cover mirrors Back: the inner padding is on the left, so the page sits in
                    // the right half of the viewport.
                    padding = Padding(innerPadding, paddingTop, outerPadding, paddingBottom)
                    rightItemRect = Rect(0F, 0F, pageWidthResized.toFloat(), pageHeightResized.toFloat())
                    leftItemRect = Rect.Zero
                }
                is EditionsSpreadModel.Spread -> {
                    // Fit each page into the single page area
                    val pageSize1 = item.left.size.fitIn(singlePageSize)
                    val pageSize2 = item.right.size.fitIn(singlePageSize)
                    val pageWidth1 = floor((pageSize1.width * zoomFactor).toDouble()).toFloat().toInt()
                    val pageWidth2 = floor((pageSize2.width * zoomFactor).toDouble()).toFloat().toInt()
                    val pageHeight1 = floor((pageSize1.height * zoomFactor).toDouble()).toFloat().toInt()
                    val pageHeight2 = floor((pageSize2.height * zoomFactor).toDouble()).toFloat().toInt()
                    val combinedWidth = pageWidth1 + pageWidth2
                    val combinedHeight = max(pageHeight1, pageHeight2)

                    // Each page is pushed against the centre line. For example, a half width of
                    // 960 and pageWidth1 900 give a left padding of 60, so the left page ends
                    // exactly at the middle.
                    val halfWidth = singlePageSize.width
                    val leftPadding = max(halfWidth - pageWidth1, 0)
                    val rightPadding = max(halfWidth - pageWidth2, 0)

                    // Equalize the top and bottom padding if one page is of a different height than another
                    val verticalPadding1 = pageHeight - pageHeight1
                    val verticalPadding2 = pageHeight - pageHeight2
                    val topPadding = max(min(verticalPadding1 / 2, verticalPadding2 / 2), 0)
                    val bottomPadding = max(
                        min(
                            verticalPadding1 / 2 + verticalPadding1 % 2,
                            verticalPadding2 / 2 + verticalPadding2 % 2
                        ),
                        0
                    )

                    itemSize = IntSize(combinedWidth, combinedHeight)
                    padding = Padding(leftPadding, topPadding, rightPadding, bottomPadding)
                    // The vertical centering of the shorter page is the same as in the portrait
                    // Spread case.
                    var leftVerticalOffset = pageHeight2 - pageHeight1
                    if (leftVerticalOffset < 0) leftVerticalOffset = 0
                    val leftHalfOffset = leftVerticalOffset / 2f
                    leftItemRect = Rect(0F,
                        floor(leftHalfOffset),
                        pageWidth1.toFloat(),
                        ceil(leftHalfOffset) + pageHeight1)
                    var rightVerticalOffset = pageHeight1 - pageHeight2
                    if (rightVerticalOffset < 0) rightVerticalOffset = 0
                    val rightHalfOffset = rightVerticalOffset / 2f
                    rightItemRect = Rect(pageWidth1.toFloat(),
                        floor(rightHalfOffset),
                        pageWidth2 + pageWidth1.toFloat(),
                        ceil(rightHalfOffset) + pageHeight2)
                }
            }
        }

        // The item's rect begins after its left padding within its slot.
        val start = padding.left + currentItemStartPosition.toFloat()
        var top = padding.top.toFloat()
        // The zoomed spread takes its top from the zoom's yPosition instead of the centring
        // padding.
        if (zoom != null && index == zoom.index) {
            top = zoom.yPosition
        }

        val rect = Rect(
            start,
            top,
            itemSize.width + start,
            itemSize.height + top
        )

        // The zoom value recorded is the applied zoom only for the matching index and 1 for every
        // other item.
        val attributesNew = ItemLayoutAttributes(
            index, rect,
            leftItemRect,
            rightItemRect,
            padding,
            startPositionArr,
            item.contentIds,
            zoom = if ((zoom != null) && (zoom.index == index)) {
                zoom.zoom
            } else {
                1F
            },
            skipFromGridLayout = item is EditionsSpreadModel.Ad
        )

        results.add(attributesNew)

        with(attributesNew) {
            // The next slot starts after this item's right padding plus spacing. For example, an
            // Ad in a 1080-wide portrait viewport with spacing 16 moves the start from 0 to 1096.
            currentItemStartPosition = (rect.right + padding.right + spacing).toInt()
        }
    }
    return results
}

/**
 * This resolves the scale for one spread. A null zoom or a different index gives 1, and only the
 * spread the zoom targets gets zoom.zoom.
 */
private fun zoomForIndex(index: Int, zoom: AppliedZoom?): Float {
    if (zoom == null) {
        return 1.0F
    }
    if (zoom.index == index) {
        return zoom.zoom
    }
    return 1.0F
}
