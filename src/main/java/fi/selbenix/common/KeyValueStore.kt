package fi.selbenix.common

import java.io.File
import java.util.concurrent.ExecutorService

/**
 * A key-value store kept in one file, written through the given executor, timed by the given clock; nothing reads
 * or writes it yet.
 */
class KeyValueStore(
    file: File,
    executor: ExecutorService,
    clock: NormalClock,
)
