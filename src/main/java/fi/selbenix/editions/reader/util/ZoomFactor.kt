package fi.selbenix.editions.reader.util

import android.content.Context

/**
 * The zoom factor that the app config gives for issue pages, kept in the reader's preferences.
 * 0 means none was set; the reader treats values of 0 or less as 1.
 */
object ZoomFactor {
    private const val PREFERENCES = "fi.selbenix.editions.reader"
    private const val KEY_ZOOM_FACTOR = "zoomFactor"

    @JvmStatic
    fun zoomFactor(context: Context): Float =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getFloat(KEY_ZOOM_FACTOR, 0f)

    @JvmStatic
    fun setZoomFactor(context: Context, zoomFactor: Float) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putFloat(KEY_ZOOM_FACTOR, zoomFactor).apply()
    }
}
