/*
 * Reads an InputStream to its end into one byte array, in chunks of up to 8192 bytes. A single
 * chunk is returned directly, trimmed if short. Several chunks are kept in a list and copied into
 * one array of the collected size at the end. A total above MAX_BUFFER_SIZE throws
 * OutOfMemoryError.
 */
package fi.selbenix.editions.reader.util

import java.io.InputStream

/**
 * This is the largest total byte count the reader will collect.
 */
private const val MAX_BUFFER_SIZE = Int.MAX_VALUE - 8

// Reads the rest of the stream into a single byte array.
internal fun InputStream.richie_readAllBytes(): ByteArray {
    var array: ByteArray? = null
    var result: MutableList<ByteArray>? = null

    var collectedSize: Int = 0
    var maxToRead: Int = Int.MAX_VALUE

    while (maxToRead > 0) {
        val buffer: ByteArray = ByteArray(minOf(8192, maxToRead))
        var nRead: Int = 0
        var n: Int = -1

        while (true) {
            // Once the buffer is full the requested length is 0, so read returns 0 and ends the
            // fill. A -1 means the stream has ended.
            n = this.read(buffer, nRead, minOf(buffer.size - nRead, maxToRead))
            if (n <= 0) {
                break
            }
            nRead += n
            maxToRead -= n
        }

        if (nRead > 0) {
            if ((MAX_BUFFER_SIZE - collectedSize) < nRead) {
                throw OutOfMemoryError("Required array size too large")
            }

            // A short read of 3000 bytes is trimmed to 3000. A full 8192-byte buffer is kept
            // without copying because each pass allocates a fresh buffer.
            val chunk = if (nRead < buffer.size) {
                buffer.copyOfRange(0, nRead)
            } else {
                buffer
            }

            collectedSize += nRead
            if (array == null) {
                array = chunk
            } else {
                if (result == null) {
                    result = mutableListOf(array)
                }
                result.add(chunk)
            }
        }

        // n is 0 after a full buffer, so the loop continues with a new buffer, and only -1 stops
        // it.
        if (n < 0 || maxToRead <= 0) {
            break
        }
    }

    if (result == null) {
        return if (array == null) {
            // An empty stream yields an empty array.
            ByteArray(0)
        } else if (array.size == collectedSize) {
            array
        } else {
            array.copyOf(collectedSize)
        }
    }

    val bytes = ByteArray(collectedSize)
    var resultOffset = 0

    var remainingSize = collectedSize
    for (chunk in result) {
        // The count is clamped to the bytes still owed, which keeps the copy inside the result
        // array.
        val count = if (chunk.size > remainingSize) remainingSize else chunk.size
        chunk.copyInto(bytes, resultOffset, 0, count)
        resultOffset += count
        remainingSize -= count
    }

    return bytes
}
