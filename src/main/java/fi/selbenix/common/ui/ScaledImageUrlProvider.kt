package fi.selbenix.common.ui

import android.net.Uri
import fi.selbenix.common.IntSize

object ScaledImageUrlProvider {
    enum class ScaledImageMode(val queryValue: String) {
        /** The whole image inside the size, keeping its aspect ratio. */
        FIT("fit")
    }

    /**
     * The URL of the image scaled by the image server: the size in pixels (times scale) and the mode as query
     * parameters, with a background colour and an image format when given. Null for a null or blank URL.
     */
    fun scaledImageUrl(
        url: String?,
        size: IntSize,
        scale: Int,
        mode: ScaledImageMode,
        backgroundColor: String?,
        format: String?,
    ): String? {
        if (url.isNullOrBlank()) return null
        return Uri.parse(url).buildUpon().apply {
            appendQueryParameter("width", (size.width * scale).toString())
            appendQueryParameter("height", (size.height * scale).toString())
            appendQueryParameter("mode", mode.queryValue)
            backgroundColor?.let { appendQueryParameter("background", it) }
            format?.let { appendQueryParameter("format", it) }
        }.build().toString()
    }
}
