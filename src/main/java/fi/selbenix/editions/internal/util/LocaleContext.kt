package fi.selbenix.editions.internal.util

import android.content.Context

/**
 * Reads the UI strings in the locale of the context it was made with.
 */
class LocaleContext(private val context: Context) {
    fun getString(id: Int): String = context.getString(id)

    fun getString(id: Int, vararg formatArgs: Any?): String = context.getString(id, *formatArgs)
}
