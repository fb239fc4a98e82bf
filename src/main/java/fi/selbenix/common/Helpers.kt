package fi.selbenix.common

import java.io.File

class Helpers {
    companion object {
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
