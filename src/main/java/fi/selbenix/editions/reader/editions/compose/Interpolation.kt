/*
 * Blends two layouts into an in-between one for a given fraction, field by field.
 * interpolateLayoutInfo pairs item attributes by position. It hands each rect, padding,
 * snapping-point list, zoom and z-index to the smaller helpers. Every helper applies the same
 * three-argument interpolation function to each float component. That function defaults to the
 * linear one, and the cubic ease-out one can be passed instead.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.pow

/**
 * Returns start at fraction 0 and end at 1; the fraction is not clamped, so values outside 0..1
 * extrapolate. Example: start 10, end 20, fraction 0.25 gives 10 + 0.25 * 10 = 12.5.
 */
internal fun linealInterpolation(start: Float, end: Float, fraction: Float): Float {
    return start + fraction.times((end - start))
}

internal fun cubicEaseOutInterpolation(start: Float, end: Float, fraction: Float): Float {
    // The factor 1 - (1 - fraction)^3 rises fast, then slows. Fraction 0.5 gives 1 - 0.125 =
    // 0.875, so start 0 and end 100 yield 87.5. Fractions 0 and 1 still return start and end.
    val interpolatedFactor = 1f - (1f - fraction.toDouble()).pow(3.0).toFloat()
    return (interpolatedFactor * end) + ((1f - interpolatedFactor) * start)
}

internal fun interpolateLayoutInfo(
    initialLayoutInfo: LayoutInfo,
    finalLayoutInfo: LayoutInfo,
    fraction: Float,
    interpolationFunction: (Float, Float, Float) -> Float = ::linealInterpolation,
    withTransition: Boolean = false
): LayoutInfo {
    val newLayoutAttributes = ArrayList<ItemLayoutAttributes>(initialLayoutInfo.attributes.count())

    // Items are paired by list position, so finalLayoutInfo needs at least as many attributes as
    // initialLayoutInfo or the lookup throws. Extra final attributes are dropped, and the new
    // index is the list position.
    initialLayoutInfo.attributes.forEachIndexed { index, iLayoutAttributes ->
        val fLayoutAttributes = finalLayoutInfo.attributes[index]

        // ids and skipFromGridLayout are taken from the initial item; every other field goes
        // through interpolationFunction.
        newLayoutAttributes.add(
            ItemLayoutAttributes(
                index = index,
                rect = interpolateRect(iLayoutAttributes.rect, fLayoutAttributes.rect, fraction, interpolationFunction),
                padding = interpolatePadding(iLayoutAttributes.padding, fLayoutAttributes.padding, fraction, interpolationFunction),
                leftItemRect = interpolateRect(iLayoutAttributes.leftItemRect, fLayoutAttributes.leftItemRect, fraction, interpolationFunction),
                rightItemRect = interpolateRect(iLayoutAttributes.rightItemRect, fLayoutAttributes.rightItemRect, fraction, interpolationFunction),
                snappingPoints = interpolateSnappingPoints(iLayoutAttributes.snappingPoints, fLayoutAttributes.snappingPoints, fraction, interpolationFunction),
                ids = iLayoutAttributes.ids,
                zoom = interpolationFunction(iLayoutAttributes.zoom, fLayoutAttributes.zoom, fraction),
                zIndex = interpolationFunction(iLayoutAttributes.zIndex, fLayoutAttributes.zIndex, fraction),
                skipFromGridLayout = iLayoutAttributes.skipFromGridLayout
            )
        )
    }

    // With withTransition, the final transition's progress is blended and its state forced to
    // Running; otherwise the final transition is kept unchanged.
    val newTransition = if (withTransition) {
        finalLayoutInfo.transition.copy(
            progress = interpolationFunction(
                initialLayoutInfo.transition.progress,
                finalLayoutInfo.transition.progress,
                fraction
            ),
            state = LayoutTransition.State.Running
        )
    } else {
        finalLayoutInfo.transition
    }

    // All other LayoutInfo fields come from the final layout, while the offset is blended from
    // both offsetState values.
    return finalLayoutInfo.copy(
        attributes = newLayoutAttributes,
        offset = interpolateOffset(initialLayoutInfo.offsetState.value, finalLayoutInfo.offsetState.value, fraction, interpolationFunction),
        transition = newTransition
    )
}

internal fun interpolateOffset(startOffset: Offset, endOffset: Offset, fraction: Float, interpolationFunction: (Float, Float, Float) -> Float = ::linealInterpolation): Offset {
    return Offset(
        x = interpolationFunction(startOffset.x, endOffset.x, fraction),
        y = interpolationFunction(startOffset.y, endOffset.y, fraction)
    )
}

internal fun interpolatePadding(initialPadding: Padding, finalPadding: Padding, fraction: Float, interpolationFunction: (Float, Float, Float) -> Float = ::linealInterpolation): Padding {
    return Padding(
        left = interpolationFunction(initialPadding.left, finalPadding.left, fraction),
        top = interpolationFunction(initialPadding.top, finalPadding.top, fraction),
        right = interpolationFunction(initialPadding.right, finalPadding.right, fraction),
        bottom = interpolationFunction(initialPadding.bottom, finalPadding.bottom, fraction)
    )
}

internal fun interpolateRect(initialRect: Rect, finalRect: Rect, fraction: Float, interpolationFunction: (Float, Float, Float) -> Float = ::linealInterpolation): Rect {
    return Rect(
        left = interpolationFunction(initialRect.left, finalRect.left, fraction),
        top = interpolationFunction(initialRect.top, finalRect.top, fraction),
        right = interpolationFunction(initialRect.right, finalRect.right, fraction),
        bottom = interpolationFunction(initialRect.bottom, finalRect.bottom, fraction)
    )
}

internal fun interpolateSnappingPoints(initialSnappingPoints: List<Float>, finalSnappingPoints: List<Float>, fraction: Float, interpolationFunction: (Float, Float, Float) -> Float = ::linealInterpolation): List<Float> {
    // Lists that can't be paired point by point are not interpolated
    if (initialSnappingPoints.isEmpty()) { return finalSnappingPoints }
    // Example: initial [0, 100] and final [0, 200, 400] differ in count, so [0, 100] is returned
    // whatever the fraction.
    if (finalSnappingPoints.isEmpty() || (initialSnappingPoints.count() != finalSnappingPoints.count())) { return initialSnappingPoints }

    val interpolatedPoints = mutableListOf<Float>()

    for (index in initialSnappingPoints.indices) {
        val point = interpolationFunction(initialSnappingPoints[index], finalSnappingPoints[index], fraction)
        interpolatedPoints.add(point)
    }

    return interpolatedPoints
}
