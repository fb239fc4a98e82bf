package fi.selbenix.editions.reader.editions.rendering

import android.graphics.Bitmap

import fi.selbenix.common.IntSize
import fi.selbenix.editions.reader.editions.EditionPageFilePaths
import fi.selbenix.editions.reader.rendering.MDFPageRenderer
import fi.selbenix.editions.reader.rendering.TiledBitmap
import fi.selbenix.editions.reader.util.ExtendedFormatsBitmapUtils

class EditionsReaderImageRenderer {
    val tileSize: Int = 8

    /**
     * Returns null when any of the three page streams is missing. The final flag passed to the
     * renderer is true only at zoom 2 or more.
     */
    fun renderImage(pageImagePaths: EditionPageFilePaths, pixelSize: IntSize, zoomScale: Float): Bitmap? {
        val mdfStream = pageImagePaths.mdfStream()
        val bitmapStoreStream = pageImagePaths.bitmapStoreStream()
        val textStoreStream = pageImagePaths.textStoreStream()
        return if (mdfStream != null && bitmapStoreStream != null && textStoreStream != null) {
            MDFPageRenderer.renderPage(
                mdfStream, bitmapStoreStream, textStoreStream,
                pageImagePaths.fileSource.issueContentsDir.absolutePath,
                pixelSize.width, pixelSize.height, zoomScale >= 2f)
        } else {
            null
        }
    }

    /**
     * Returns null when there is no thumbnail stream. Otherwise the image is decoded sampled
     * against a 512 by 512 target.
     */
    fun renderThumbnail(pageImagePaths: EditionPageFilePaths): Bitmap? {
        val stream = pageImagePaths.thumbnailStream()
        return if (stream != null) {
            ExtendedFormatsBitmapUtils.avifDecodeSampledBitmapFromStream(pageImagePaths.thumbnailPath, stream, 512, 512)
        } else {
            null
        }
    }

    fun renderTiledImage(pageImagePaths: EditionPageFilePaths, pixelSize: IntSize, zoomScale: Float): TiledBitmap? {
        val mdfStream = pageImagePaths.mdfStream()
        val bitmapStoreStream = pageImagePaths.bitmapStoreStream()
        val textStoreStream = pageImagePaths.textStoreStream()
        return if (mdfStream != null && bitmapStoreStream != null && textStoreStream != null) {
            // The same tileSize goes to the renderer and to TiledBitmap so both agree on the tile
            // layout. A null render result gives null.
            MDFPageRenderer.renderTiledPage(mdfStream, bitmapStoreStream, textStoreStream,
                pageImagePaths.fileSource.issueContentsDir.absolutePath,
                pixelSize.width, pixelSize.height,
                zoomScale >= 2f, tileSize)
                ?.let { TiledBitmap(it, pixelSize.width, pixelSize.height, tileSize) }
        } else {
            null
        }
    }
}
