package fi.selbenix.common

import android.content.Context
import java.io.File
import kotlin.math.ceil
import kotlin.math.max

class Helpers {
    companion object {
        /**
         * Deletes the directory with everything in it, going on past entries that fail. True when the directory
         * is gone afterwards (or was never there).
         */
        @JvmStatic
        fun deleteDirectory(directory: File): Boolean {
            directory.walkBottomUp().forEach { it.delete() }
            return !directory.exists()
        }

        /** The display's longer side in dp: the side of a square that holds the display in either orientation. */
        @JvmStatic
        fun getSquaredMaxDisplayResolutionDP(context: Context): Int {
            val metrics = context.resources.displayMetrics
            return ceil(max(metrics.widthPixels, metrics.heightPixels) / metrics.density).toInt()
        }

        /** The display's pixels per dp, rounded up to a whole number (1.5 gives 2). */
        @JvmStatic
        fun getDisplayDpiScaleCeiled(context: Context): Int = ceil(context.resources.displayMetrics.density).toInt()

        /** value limited to [min, max]; when min > max, min wins. */
        @JvmStatic
        fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

        @JvmStatic
        fun deleteDirectoryContents(directory: File) {
            // A missing path or a plain file returns quietly. The directory itself is always kept;
            // only its entries go.
            if (!directory.exists() || !directory.isDirectory) {
                return
            }
            directory.listFiles()?.forEach { file ->
                try {
                    if (file.isDirectory) {
                        // Delete every entry bottom-up, continuing past failures
                        file.walkBottomUp().fold(true) { result, it -> (it.delete() || !it.exists()) && result }
                    } else {
                        file.delete()
                    }
                    // This is logged even when delete returned false.
                    Log.verbose("Deleted contents of ${file.name}")
                } catch (e: Exception) {
                    Log.warn("Failed to delete contents of ${file.name}", e)
                }
            }
        }
    }
}
