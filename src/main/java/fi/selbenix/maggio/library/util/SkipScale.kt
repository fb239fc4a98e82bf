/*
 * Works out how to scale and crop a bitmap for a requested base size multiplied by an integer
 * scale. skipscale computes a ScaleDimensions that holds an output size and a source rectangle in
 * the original's coordinates, and cropAndResize later applies it to a Bitmap. FIT and CROP get
 * their sizes from boundingBox and cropBox, and CROP places its box with cropOrigin and
 * selectSpan. The source rectangle is relative to the original size, so the bitmap passed in later
 * may have other pixel dimensions.
 */
package fi.selbenix.maggio.library.util

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.roundToInt

object SkipScale {
    /**
     * STRETCH caps each side at the original separately, FIT keeps the original's aspect ratio,
     * and CROP cuts a box of the requested aspect ratio out of the original.
     */
    enum class Mode {
        STRETCH,
        FIT,
        CROP,
        ;
    }

    /**
     * The output size is width by height. sourceX to sourceX2 and sourceY to sourceY2 mark the
     * source region in originalWidth by originalHeight coordinates, and both ends are exclusive.
     */
    data class ScaleDimensions(
        val originalWidth: Int,
        val originalHeight: Int,
        val width: Int,
        val height: Int,
        val sourceX: Int,
        val sourceY: Int,
        val sourceX2: Int,
        val sourceY2: Int,
    ) {
        /**
         * Keeps the source region and original size, and changes only the output size that
         * cropAndResize scales to.
         */
        fun replacingSize(width: Int, height: Int): ScaleDimensions {
            return copy(width = width, height = height)
        }
    }

    fun skipscale(
        originalWidth: Int,
        originalHeight: Int,
        baseWidth: Int,
        baseHeight: Int,
        scale: Int = 0,
        mode: Mode = Mode.FIT,
        originX: Double = 0.0,
        originY: Double = 0.0,
        maxScale: Int = 0,
    ): ScaleDimensions {
        // In CROP mode a zero origin is read as the centre, so by default the crop is centred on
        // 0.5.
        val originX = if (mode == Mode.CROP && originX == 0.0) 0.5 else originX
        val originY = if (mode == Mode.CROP && originY == 0.0) 0.5 else originY

        // A maxScale of zero or less means no upper bound. The default scale of 0 is then raised
        // to 1 by coerceIn.
        val maxScale = if (maxScale > 0) maxScale else Int.MAX_VALUE
        val scale = scale.coerceIn(1, maxScale)

        val scaledImageWidth = baseWidth * scale
        val scaledImageHeight = baseHeight * scale

        val width: Int
        val height: Int
        val sourceX: Int
        val sourceY: Int
        val sourceX2: Int
        val sourceY2: Int

        when (mode) {
            // Each side is capped at the original on its own, so the aspect ratio can change: base
            // 500x100 at scale 1 on a 400x300 original gives 400x100.
            Mode.STRETCH -> {
                sourceX = 0
                sourceY = 0

                width =
                    if (scaledImageWidth > originalWidth) {
                        originalWidth
                    } else {
                        scaledImageWidth
                    }
                height =
                    if (scaledImageHeight > originalHeight) {
                        originalHeight
                    } else {
                        scaledImageHeight
                    }

                sourceX2 = originalWidth
                sourceY2 = originalHeight
            }

            // The output is the largest box within the scaled request that has the original's
            // aspect ratio, as computed by boundingBox.
            Mode.FIT -> {
                sourceX = 0
                sourceY = 0
                val pair =
                    SkipScale.boundingBox(
                        scaledImageWidth,
                        scaledImageHeight,
                        originalWidth,
                        originalHeight,
                    )
                width = pair.first
                height = pair.second
                sourceX2 = originalWidth
                sourceY2 = originalHeight
            }

            Mode.CROP -> {
                val size =
                    cropBox(
                        width = scaledImageWidth,
                        height = scaledImageHeight,
                        maxWidth = originalWidth,
                        maxHeight = originalHeight,
                    )
                val scaledCropWidth = size.first
                val scaledCropHeight = size.second
                // The image fits inside the crop box, so it is not upscaled
                val canScale =
                    scaledImageWidth <= scaledCropWidth &&
                        scaledImageHeight <= scaledCropHeight
                // Example: a 200x200 request on a 400x300 original gives a 300x300 crop box, so
                // the output is 200x200. A 600x600 request gives the same box but a 300x300
                // output.
                val resultWidth = if (canScale) scaledImageWidth else scaledCropWidth
                val resultHeight = if (canScale) scaledImageHeight else scaledCropHeight

                // With the 300x300 box above and origin 0.5, the box moves only horizontally, to
                // sourceX 50.
                val coordinates =
                    cropOrigin(
                        cropWidth = scaledCropWidth,
                        cropHeight = scaledCropHeight,
                        width = originalWidth,
                        height = originalHeight,
                        originX = originX,
                        originY = originY,
                    )
                sourceX = coordinates.first
                sourceY = coordinates.second

                width = resultWidth
                height = resultHeight

                // The end is exclusive, as cropAndResize takes it: a 300-wide crop at sourceX 50
                // gives sourceX2 350.
                sourceX2 = scaledCropWidth + sourceX
                sourceY2 = scaledCropHeight + sourceY
            }
        }

        return ScaleDimensions(
            originalWidth = originalWidth,
            originalHeight = originalHeight,
            width = width,
            height = height,
            sourceX = sourceX,
            sourceY = sourceY,
            sourceX2 = sourceX2,
            sourceY2 = sourceY2,
        )
    }

    fun cropAndResize(
        image: Bitmap,
        dimensions: ScaleDimensions,
    ): Bitmap {
        // For STRETCH and FIT this is the full original width. For CROP it is the crop width.
        val sourceWidth = dimensions.sourceX2 - dimensions.sourceX
        val sourceHeight = dimensions.sourceY2 - dimensions.sourceY

        // Fractions let the bitmap differ in size from originalWidth by originalHeight: source
        // 50..350 of a 400-wide original is 0.125..0.875, which is pixels 25..175 on a 200-wide
        // bitmap.
        val sourceRelative =
            RectF(
                dimensions.sourceX / dimensions.originalWidth.toFloat(),
                dimensions.sourceY / dimensions.originalHeight.toFloat(),
                (dimensions.sourceX + sourceWidth) / dimensions.originalWidth.toFloat(),
                (dimensions.sourceY + sourceHeight) / dimensions.originalHeight.toFloat(),
            )

        val imageSection =
            Rect(
                (image.width * sourceRelative.left).toInt(),
                (image.height * sourceRelative.top).toInt(),
                (image.width * sourceRelative.right).toInt(),
                (image.height * sourceRelative.bottom).toInt(),
            )

        val croppedBitmap =
            Bitmap.createBitmap(image, imageSection.left, imageSection.top, imageSection.width(), imageSection.height())
        // Filtering is on for the resize, and the width and height from skipscale are the final
        // pixel size.
        return Bitmap.createScaledBitmap(croppedBitmap, dimensions.width, dimensions.height, true)
    }

    fun boundingBox(
        width: Int,
        height: Int,
        maxWidth: Int,
        maxHeight: Int,
    ): Pair<Int, Int> {
        // A zero or oversized side is replaced by the maximum, so zero means unbounded.
        val imageWidth = if (width == 0 || width > maxWidth) maxWidth else width
        val imageHeight = if (height == 0 || height > maxHeight) maxHeight else height

        // Shrink one side so that the result keeps the bounds' aspect ratio
        if (maxWidth * imageHeight > imageWidth * maxHeight) {
            // Example: 200x200 within 400x300 compares 80000 > 60000, so the height shrinks to 200
            // * 300 / 400 = 150, giving 200x150.
            val y = (imageWidth * maxHeight).toDouble() / maxWidth
            return imageWidth to y.roundToInt()
        } else {
            val x = (maxWidth * imageHeight).toDouble() / maxHeight
            return x.roundToInt() to imageHeight
        }
    }

    fun cropBox(
        width: Int,
        height: Int,
        maxWidth: Int,
        maxHeight: Int,
    ): Pair<Int, Int> {
        val targetWidth = maxWidth.toDouble()
        val targetHeight = maxHeight.toDouble()

        val imageAspect = width.toDouble() / height.toDouble()
        val targetAspect = targetWidth / targetHeight

        // Finds the largest box with the width:height aspect ratio that fits in maxWidth by
        // maxHeight. When the target is wider than the image aspect, height is the limit, so
        // 200x200 inside 400x300 gives 300x300.
        val result =
            if (targetAspect > imageAspect) {
                (targetHeight * imageAspect) to targetHeight
            } else {
                targetWidth to (targetWidth / imageAspect)
            }

        return result.first.roundToInt() to result.second.roundToInt()
    }

    fun cropOrigin(
        cropWidth: Int,
        cropHeight: Int,
        width: Int,
        height: Int,
        originX: Double,
        originY: Double,
    ): Pair<Int, Int> {
        // cropBox makes the box fill the original in at least one dimension, so only one axis gets
        // an offset and the other starts at 0.
        return if (cropWidth < width) {
            selectSpan(cropWidth, width, originX) to 0
        } else {
            0 to selectSpan(cropHeight, height, originY)
        }
    }

    fun selectSpan(
        cropSize: Int,
        size: Int,
        origin: Double,
    ): Int {
        // Centres the crop on origin * size, then clamps it so it stays inside: size 400, crop 300
        // and origin 0.9 give 360 - 150 = 210, clamped to 100.
        return (origin * size - cropSize / 2.0)
            .coerceIn(
                minimumValue = 0.0,
                maximumValue = (size - cropSize).toDouble(),
            )
            .roundToInt()
    }
}
