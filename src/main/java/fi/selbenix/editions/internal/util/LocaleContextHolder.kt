package fi.selbenix.editions.internal.util

import android.content.Context

/**
 * Holds the LocaleContext that screens read their strings from; the Application configures it first.
 */
object LocaleContextHolder {
    lateinit var localeContext: LocaleContext
        private set

    fun configure(context: Context) {
        localeContext = LocaleContext(context.applicationContext)
    }
}
