/*
 * Indexes a tar archive, which may be AES-CBC encrypted, so single entries can be read without
 * reading the whole file. create turns the hex key and IV into bytes and scans the file once. The
 * scan maps each entry path to its header offset, its size and the IV needed to decrypt from that
 * offset. entryStream starts a new decrypting stream at an entry's offset, and entryBytes reads
 * such a stream fully. extract unpacks the whole archive, and decrypt writes the decrypted archive
 * out. Each operation opens its own FileInputStream, so calls share no stream state.
 */
package fi.selbenix.editions.reader.loading

import android.os.Parcelable

import fi.selbenix.common.Log
import fi.selbenix.editions.reader.util.StringUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

import kotlinx.parcelize.Parcelize

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

/**
 * Parcelize builds the Parcelable code from the constructor properties, so the key and IV travel
 * with the index.
 */
@Parcelize
class TarIndex private constructor(
      private val file: File,
      private val key: ByteArray?,
      private val iv: ByteArray?,
      val entries: Map<String, Entry> // map of path to entry
) : Parcelable {

    /**
     * offset is where the entry's 512-byte header starts in the file. fileIv is the IV for
     * decrypting from there, and it is null when the archive has no IV.
     */
    @Parcelize
    data class Entry(
            val path: String,
            val offset: Long,
            val size: Long,
            val fileIv: ByteArray?
    ) : Parcelable

    companion object {
        fun create(file: File, keyHex: String?, ivHex: String?): TarIndex {
            // Assumes keyHex and ivHex are both set or neither is
            val key = keyHex?.let { StringUtils.hexStringToByteArray(it) }
            val iv = ivHex?.let { StringUtils.hexStringToByteArray(it) }
            // A scan that returns null gives an empty map, so lookups find nothing instead of
            // failing.
            return TarIndex(file, key, iv, scan(file, key, iv) ?: emptyMap())
        }
    }

    fun extract(targetDir: File) {
        val fis = FileInputStream(file)
        val disStream = fis.stream(key, iv)
        val tais = TarArchiveInputStream(disStream)

        var archiveEntry: TarArchiveEntry? = tais.nextTarEntry
        while (archiveEntry != null) {
            // Names that resolve outside targetDir, such as "../x", stop extraction. Files already
            // written are left in place.
            val entryFile = resolveEntryFile(targetDir, archiveEntry.name)
            if (entryFile == null) {
                tais.close()
                throw DownloadErrorException("Archive entry outside target directory: ${archiveEntry.name}")
            }
            if (archiveEntry.isDirectory) {
                entryFile.mkdirs()
            } else {
                val DEFAULT_BUFFER_SIZE = 8192
                val data = ByteArray(DEFAULT_BUFFER_SIZE)

                // An archive need not hold an entry for each folder, so the file's own is made.
                entryFile.parentFile?.mkdirs()
                val fos = FileOutputStream(entryFile)
                var count: Int
                while (true) {
                    // The tar stream returns only the current entry's bytes and gives -1 at the
                    // entry's end.
                    count = tais.read(data, 0, DEFAULT_BUFFER_SIZE)
                    if (count == -1 || count < 0) {
                        break
                    }
                    fos.write(data, 0, count)
                }
                fos.close()
                Log.verbose("Extracted file: ${archiveEntry.name}")
            }
            archiveEntry = tais.nextTarEntry
        }
        tais.close()
    }

    /**
     * Canonical paths resolve "..", so a name is checked by where it really lands. The path must
     * equal the base or start with the base plus a separator. This rejects a sibling such as
     * "/out2" against the base "/out".
     */
    private fun resolveEntryFile(targetDir: File, name: String): File? {
        val base = targetDir.canonicalFile
        val target = File(base, name).canonicalFile
        return if (target.path == base.path || target.path.startsWith(base.path + File.separator)) {
            target
        } else {
            null
        }
    }

    fun entryStream(entry: Entry): InputStream {
        val fis = FileInputStream(file)
        try {
            // In CBC, decrypting from mid-file needs the previous ciphertext block as the IV,
            // which scan stored in fileIv.
            fis.skip(entry.offset)
            val disStream = fis.stream(key, entry.fileIv)
            val inStream = TarArchiveInputStream(disStream)
            // Reading the header leaves the stream at the entry's data. The caller owns the stream
            // and must close it.
            inStream.nextTarEntry
            return inStream
        } catch (e: Exception) {
            // The file is closed here only on failure. On success its closing passes to the
            // returned stream.
            fis.close()
            throw e
        }
    }

    fun entryBytes(entry: Entry): ByteArray? {
        val inStream = entryStream(entry)
        val DEFAULT_BUFFER_SIZE = 8192
        val data = ByteArray(DEFAULT_BUFFER_SIZE)
        // Sized from the header's length, so the buffer does not grow for a full read. A read
        // error is logged and gives null, and both streams are closed either way.
        val baos = ByteArrayOutputStream(entry.size.toInt())
        return try {
            while (true) {
                val bytesRead = inStream.read(data, 0, DEFAULT_BUFFER_SIZE)
                if (bytesRead == -1) break
                if (bytesRead >= 0) {
                    baos.write(data, 0, bytesRead)
                }
            }
            baos.toByteArray()
        } catch (e: Exception) {
            Log.error(e)
            null
        } finally {
            inStream.close()
            baos.close()
        }
    }

    /**
     * Without a key and IV this copies the file unchanged.
     */
    fun decrypt(targetFile: File) {
        val fis = FileInputStream(file)
        val disStream = fis.stream(key, iv)
        val DEFAULT_BUFFER_SIZE = 8192
        val data = ByteArray(DEFAULT_BUFFER_SIZE)

        val fos = FileOutputStream(targetFile)
        var count: Int
        while (true) {
            count = disStream.read(data, 0, DEFAULT_BUFFER_SIZE)
            if (count == -1 || count < 0) {
                break
            }
            fos.write(data, 0, count)
        }
        fos.close()

        disStream.close()
        fis.close()
    }
}
