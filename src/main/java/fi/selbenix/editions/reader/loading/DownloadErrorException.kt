package fi.selbenix.editions.reader.loading

/**
 * Failure that carries a required message. extract throws it for entries outside the target
 * directory.
 */
class DownloadErrorException(override val message: String) : Exception()
