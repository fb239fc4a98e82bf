package fi.selbenix.common.utils

import android.os.Handler
import android.os.Looper

object AndroidVersionUtils {
    /** A Handler on the calling thread's looper, or on the main looper when the thread has none. */
    @JvmStatic
    fun currentLooperHandler(): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
}
