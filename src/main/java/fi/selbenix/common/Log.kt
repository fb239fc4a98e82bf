package fi.selbenix.common

/**
 * The program's log, written through android.util.Log under one tag. Messages may be given as text (with
 * String.format arguments), as a lambda that is only run when the level is logged, or as an exception.
 */
object Log {
    private const val TAG = "Magazine"

    /** A message object that makes its text only when it is logged. */
    interface LogMessage {
        fun message(): String
    }

    @JvmStatic
    fun isDebug(): Boolean = android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)

    private fun format(message: String, args: Array<out Any?>) =
        if (args.isEmpty()) message else String.format(message, *args)

    @JvmStatic fun error(message: String, vararg args: Any?) { android.util.Log.e(TAG, format(message, args)) }
    @JvmStatic fun error(message: String, throwable: Throwable) { android.util.Log.e(TAG, message, throwable) }
    @JvmStatic fun error(throwable: Throwable) { android.util.Log.e(TAG, throwable.toString(), throwable) }

    @JvmStatic fun warn(message: String, vararg args: Any?) { android.util.Log.w(TAG, format(message, args)) }
    @JvmStatic fun warn(message: String, throwable: Throwable) { android.util.Log.w(TAG, message, throwable) }
    @JvmStatic fun warn(throwable: Throwable) { android.util.Log.w(TAG, throwable) }
    fun warn(message: () -> String) { android.util.Log.w(TAG, message()) }

    @JvmStatic fun info(message: String, vararg args: Any?) { android.util.Log.i(TAG, format(message, args)) }

    @JvmStatic fun debug(message: String, vararg args: Any?) { android.util.Log.d(TAG, format(message, args)) }
    fun debug(message: () -> String) { if (isDebug()) android.util.Log.d(TAG, message()) }

    @JvmStatic fun verbose(message: String, vararg args: Any?) { android.util.Log.v(TAG, format(message, args)) }
}
