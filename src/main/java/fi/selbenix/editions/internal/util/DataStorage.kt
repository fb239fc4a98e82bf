package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.common.StorageOption
import java.io.File

/**
 * Directories of the news data under the storage that the user profile names. Returns null when
 * the directory can't be made.
 */
object DataStorage {
    fun maggioNewsDir(context: Context, storage: StorageOption): File? = dir(baseDir(context, storage), "maggio-news")

    fun maggioRemoteArticlesDir(context: Context, storage: StorageOption): File? = dir(context.cacheDir, "maggio-remote-articles")

    private fun baseDir(context: Context, storage: StorageOption): File? =
        if (storage == StorageOption.EXTERNAL) context.getExternalFilesDir(null) else context.filesDir

    private fun dir(parent: File?, name: String): File? {
        if (parent == null) return null
        val dir = File(parent, name)
        return if (dir.isDirectory || dir.mkdirs()) dir else null
    }
}
