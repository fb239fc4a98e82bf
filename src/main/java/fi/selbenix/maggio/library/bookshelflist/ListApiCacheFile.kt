/*
 * Keeps the cached list response as a string in a single file, handing deleting, reading and
 * writing to the file and Helpers; read passes on the nullable string Helpers returns.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Helpers
import java.io.File

/**
 * [ListApiCachePersistence] implementation backed by a file.
 */
class ListApiCacheFile(private val file: File) : ListApiCachePersistence {
    override fun delete() {
        file.delete()
    }

    override fun read(): String? {
        return Helpers.loadStringFromDisk(file)
    }

    override fun save(data: String) {
        Helpers.saveStringToDisk(file, data)
    }
}
