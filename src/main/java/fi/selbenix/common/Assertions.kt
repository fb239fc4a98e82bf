package fi.selbenix.common

import android.os.Looper

/** Checks of the program's own invariants; a failed one is logged with the stack that broke it. */
object Assertions {
    @JvmStatic
    fun assertTrue(condition: Boolean) {
        if (!condition) Log.error("Assertion failed", AssertionError())
    }

    @JvmStatic
    fun assertMainThread() = assertTrue(Looper.myLooper() == Looper.getMainLooper())

    @JvmStatic
    fun assertNotMainThread() = assertTrue(Looper.myLooper() != Looper.getMainLooper())
}
