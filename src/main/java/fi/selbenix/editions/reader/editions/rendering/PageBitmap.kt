package fi.selbenix.editions.reader.editions.rendering

import android.graphics.Bitmap
import fi.selbenix.editions.reader.rendering.TiledBitmap

/**
 * A page image as the page item draws it: one bitmap, or tiles of a larger render.
 */
sealed class PageBitmap {
    class Image(val bitmap: Bitmap) : PageBitmap()

    class TiledImage(val tiledBitmap: TiledBitmap) : PageBitmap()
}
