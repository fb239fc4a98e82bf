/*
 * Decodes AVIF images through the native decodeAVIF, choosing them only by a ".avif" path suffix
 * and requesting RGB_565 output at the given width and height. Null comes back both for other
 * paths and when decoding fails.
 */
package fi.selbenix.editions.reader.util

import android.graphics.Bitmap

import fi.selbenix.common.Log

import java.io.InputStream

internal object ExtendedFormatsBitmapUtils {
    @JvmStatic
    fun avifDecodeSampledBitmapFromStream(filePath: String, inputStream: InputStream, width: Int, height: Int): Bitmap? {
        if (ExtendedFormatsBitmapUtils.isAvif(filePath)) {
            var bitmap: Bitmap? = null
            try {
                // The config is passed as its enum ordinal because the native side takes an int.
                bitmap = ExtendedFormatsBitmapUtils.decodeAVIF(inputStream, width, height, Bitmap.Config.RGB_565.ordinal)
            } catch (exception: Throwable) {
                // Catching Throwable also covers Errors raised by the native call, which are
                // logged instead of propagated.
                Log.warn(exception)
            }
            return bitmap
        }
        return null
    }
    
    @JvmStatic
    external fun decodeAVIF(inputStream: InputStream, width: Int, height: Int, preferredConfig: Int): Bitmap?

    @JvmStatic
    fun isAvif(filePath: String): Boolean {
        // The match is case-sensitive, so ".AVIF" is not treated as AVIF.
        return filePath.endsWith(".avif")
    }
}
