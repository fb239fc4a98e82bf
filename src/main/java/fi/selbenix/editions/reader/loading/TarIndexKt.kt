/*
 * Helpers for TarIndex. scan walks the tar headers once and works out each entry's header offset
 * in the raw file by tar block arithmetic. stream wraps a file stream in AES/CBC decryption only
 * when both a key and an IV are given. For encrypted archives, scan also reads from disk the
 * ciphertext block before each next header, so a later read can start decrypting there.
 */
package fi.selbenix.editions.reader.loading

import fi.selbenix.common.Log

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.RandomAccessFile

import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

private const val IV_SIZE: Int = 16
private const val TAR_HEADER_SIZE: Int = 512

/**
 * A separate RandomAccessFile is used, so this read does not move the scanning stream.
 */
private fun readByteRange(path: String, offset: Long, length: Int): ByteArray {
    return RandomAccessFile(path, "r").use {
        val byteBuffer = ByteArray(length)
        it.seek(offset)
        it.read(byteBuffer, 0, length)
        return@use byteBuffer
    }
}

internal fun scan(file: File, key: ByteArray?, iv: ByteArray?): Map<String, TarIndex.Entry>? {
    val fis = FileInputStream(file)
    val disStream = fis.stream(key, iv)
    val tis = TarArchiveInputStream(disStream)
    val entries = mutableMapOf<String, TarIndex.Entry>()
    var entry: TarArchiveEntry?
    var iv: ByteArray? = iv
    // CBC without padding keeps lengths unchanged, so offsets in the plaintext match offsets in
    // the file.
    var offset = 0L
    try {
        // Read inside the try, so a first header that can't be read leaves no file open.
        entry = tis.nextTarEntry
        while (entry != null) {
            try {
                if (!entry.isDirectory) {
                    // Directories are skipped. A repeated name overwrites the earlier entry.
                    entries[entry.name!!] = TarIndex.Entry(entry.name, offset, entry.size, iv)
                }
                offset += TAR_HEADER_SIZE
                offset += entry.size
                // This advances past the header, the data and the padding to the next 512-byte
                // boundary. For example, size 1000 gives 512 + 1000 + 24 = 1536, and size 1024
                // gives 512 + 1024 + 0.
                offset += (TAR_HEADER_SIZE - entry.size % TAR_HEADER_SIZE) % TAR_HEADER_SIZE
                if (iv != null) {
                    // Set the IV of the next file to be the last 16 bytes of the padding
                    iv = readByteRange(file.absolutePath, offset - IV_SIZE, IV_SIZE)
                }
                entry = tis.nextTarEntry
            } catch (e: Exception) {
                Log.error(e)
                // A failure after the first header discards the partial map. A failure on the
                // first header is thrown to the caller once the finally block has run.
                return null
            }
        }
        return entries
    } finally {
        tis.close()
        disStream.close()
        fis.close()
    }
}

internal fun FileInputStream.stream(key: ByteArray?, iv: ByteArray?): InputStream {
    val disStream = if (key != null && iv != null) {
        val secret = SecretKeySpec(key, "AES")
        val ivSpec = IvParameterSpec(iv)
        // NoPadding requires whole 16-byte blocks, which tar's 512-byte blocks supply.
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secret, ivSpec)
        CipherInputStream(this, cipher)
    } else {
        null
    }

    // When the key or the IV is null, the raw file stream is returned.
    return disStream ?: this
}
