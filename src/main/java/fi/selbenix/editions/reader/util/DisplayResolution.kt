package fi.selbenix.editions.reader.util

import android.content.Context
import android.graphics.Point
import android.view.Display

/**
 * The display's full size in pixels in both orientations: portrait has the shorter side as its
 * width, landscape the longer one.
 */
class DisplayResolution(display: Display, context: Context) {
    val portraitScreenWidth: Int
    val portraitScreenHeight: Int
    val landscapeScreenWidth: Int
    val landscapeScreenHeight: Int

    init {
        val size = Point()
        @Suppress("DEPRECATION")
        display.getRealSize(size)
        if (size.x <= 0 || size.y <= 0) {
            val metrics = context.resources.displayMetrics
            size.set(metrics.widthPixels, metrics.heightPixels)
        }
        portraitScreenWidth = minOf(size.x, size.y)
        portraitScreenHeight = maxOf(size.x, size.y)
        landscapeScreenWidth = portraitScreenHeight
        landscapeScreenHeight = portraitScreenWidth
    }
}
