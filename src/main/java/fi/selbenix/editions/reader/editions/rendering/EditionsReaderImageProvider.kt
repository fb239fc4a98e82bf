/*
 * Supplies page bitmaps: thumbnails decoded from each page's thumbnail stream, and page renders
 * built by MDFPageRenderer from three streams (mdf, bitmap store, text store). requestThumbnail
 * checks an LRU cache keyed by page id before decoding, and trimMemory empties that cache.
 * requestTiledImage passes the constructor's density as the zoom scale and wraps the result in
 * PageBitmap.TiledImage. Page renders are never cached, and they return null unless all three
 * streams open.
 */
package fi.selbenix.editions.reader.editions.rendering

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

import fi.selbenix.common.IntSize
import fi.selbenix.editions.reader.editions.EditionPageFilePaths
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.rendering.MDFPageRenderer
import fi.selbenix.editions.reader.rendering.TiledBitmap
import fi.selbenix.editions.reader.util.ExtendedFormatsBitmapUtils

import java.util.UUID

/**
 * Gives the reader's pages their images: thumbnails, kept for reuse until trimMemory, and tiled
 * renders of the page at the size it is drawn. density is the screen density; at 2 or more pages
 * are rendered in high quality.
 */
class EditionsReaderImageProvider(private val density: Float) {
    /**
     * The same value goes to the renderer and to TiledBitmap, so both split the page into tiles of
     * the same size.
     */
    val tileSize: Int = 8

    /**
     * LruCache counts each entry as one unless sizeOf is overridden, so this keeps at most
     * THUMBNAILS_KEPT bitmaps and evicts the least recently used.
     */
    private val thumbnails = LruCache<UUID, Bitmap>(THUMBNAILS_KEPT)

    fun requestThumbnail(page: Page): Bitmap? {
        // A cache hit returns without opening any stream.
        thumbnails.get(page.id)?.let { return it }
        // A null decode is not cached, so a page with no thumbnail is tried again on every
        // request.
        return renderThumbnail(page.paths)?.also { thumbnails.put(page.id, it) }
    }

    fun requestTiledImage(page: Page, pixelSize: IntSize): PageBitmap? =
        renderTiledImage(page.paths, pixelSize, density)?.let { PageBitmap.TiledImage(it) }

    fun trimMemory() {
        thumbnails.evictAll()
    }

    /**
     * The last renderer argument is true only when zoomScale is at least 2: for example, 1.5 gives
     * false and 2.0 gives true.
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
     * Returns null when there is no thumbnail stream. An AVIF image is decoded sampled against a
     * 512 by 512 target; other formats are decoded as they are.
     */
    fun renderThumbnail(pageImagePaths: EditionPageFilePaths): Bitmap? {
        val stream = pageImagePaths.thumbnailStream()
        return if (stream != null) {
            // If the AVIF decoder gives null, BitmapFactory decodes the stream only when the path
            // is not AVIF. An AVIF file that fails to decode gives null.
            ExtendedFormatsBitmapUtils.avifDecodeSampledBitmapFromStream(pageImagePaths.thumbnailPath, stream, 512, 512)
                ?: if (!ExtendedFormatsBitmapUtils.isAvif(pageImagePaths.thumbnailPath)) BitmapFactory.decodeStream(stream) else null
        } else {
            null
        }
    }

    fun renderTiledImage(pageImagePaths: EditionPageFilePaths, pixelSize: IntSize, zoomScale: Float): TiledBitmap? {
        val mdfStream = pageImagePaths.mdfStream()
        val bitmapStoreStream = pageImagePaths.bitmapStoreStream()
        val textStoreStream = pageImagePaths.textStoreStream()
        return if (mdfStream != null && bitmapStoreStream != null && textStoreStream != null) {
            MDFPageRenderer.renderTiledPage(mdfStream, bitmapStoreStream, textStoreStream,
                pageImagePaths.fileSource.issueContentsDir.absolutePath,
                pixelSize.width, pixelSize.height,
                zoomScale >= 2f, tileSize)
                ?.let { TiledBitmap(it, pixelSize.width, pixelSize.height, tileSize) }
        } else {
            null
        }
    }

    private companion object {
        const val THUMBNAILS_KEPT = 40
    }
}
