// Stand-in for the MDF page renderer, which is not rebuilt: it draws the page's bitmap-store image
// (when the store holds an image Android can decode) scaled to the requested size, or a plain white
// page. The page description (mdf) and text store are not read.
package fi.selbenix.editions.reader.rendering

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import java.io.InputStream

object MDFPageRenderer {

    @JvmStatic
    fun renderPage(
        mdf: InputStream,
        bitmapStore: InputStream,
        textStore: InputStream,
        contentsPath: String,
        width: Int,
        height: Int,
        highQuality: Boolean,
    ): Bitmap? {
        if (width <= 0 || height <= 0) return null
        val page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(page)
        canvas.drawColor(Color.WHITE)
        val image = try {
            BitmapFactory.decodeStream(bitmapStore)
        } catch (e: Exception) {
            null
        } finally {
            mdf.close()
            bitmapStore.close()
            textStore.close()
        }
        if (image != null) {
            val paint = Paint(if (highQuality) Paint.FILTER_BITMAP_FLAG else 0)
            canvas.drawBitmap(image, null, Rect(0, 0, width, height), paint)
        }
        return page
    }

    /**
     * The page cut into tileSize x tileSize tiles, row by row; the last column and row take the
     * remainder of the division.
     */
    @JvmStatic
    fun renderTiledPage(
        mdf: InputStream,
        bitmapStore: InputStream,
        textStore: InputStream,
        contentsPath: String,
        width: Int,
        height: Int,
        highQuality: Boolean,
        tileSize: Int,
    ): List<Bitmap>? {
        val page = renderPage(mdf, bitmapStore, textStore, contentsPath, width, height, highQuality) ?: return null
        val tileWidth = width / tileSize
        val tileHeight = height / tileSize
        if (tileWidth == 0 || tileHeight == 0) return null
        val tiles = ArrayList<Bitmap>(tileSize * tileSize)
        for (row in 0 until tileSize) {
            for (column in 0 until tileSize) {
                val left = column * tileWidth
                val top = row * tileHeight
                val right = if (column == tileSize - 1) width else left + tileWidth
                val bottom = if (row == tileSize - 1) height else top + tileHeight
                tiles.add(Bitmap.createBitmap(page, left, top, right - left, bottom - top))
            }
        }
        return tiles
    }
}
