package fi.selbenix.common

import java.io.File
import java.util.concurrent.ExecutorService

/** A key-value store kept in one file, written through the given executor, timed by the given clock. */
class KeyValueStore(
    private val file: File,
    private val executor: ExecutorService,
    private val clock: NormalClock,
)
