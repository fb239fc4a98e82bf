package fi.selbenix.common.utils

import android.graphics.Color

object ColorUtils {
    /**
     * An RGB colour from hex text, with or without "#": "FF0000" is opaque red; 8 digits carry alpha first. Text
     * that is no colour gives black.
     */
    @JvmStatic
    fun colorFromRGBHexString(hex: String?): Int {
        if (hex == null) return Color.BLACK
        return try {
            Color.parseColor(if (hex.startsWith("#")) hex else "#$hex")
        } catch (e: IllegalArgumentException) {
            Color.BLACK
        }
    }
}
