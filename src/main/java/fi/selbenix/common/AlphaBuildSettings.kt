package fi.selbenix.common

/** Whether this is an alpha (internal test) build, which turns on debugging aids; the host app sets it at start. */
object AlphaBuildSettings {
    @JvmStatic
    var isAlphaBuild: Boolean = false
}
