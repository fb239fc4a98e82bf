package fi.selbenix.maggio.library.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import fi.selbenix.common.Log
import java.util.Locale

/**
 * Proxy to Android [Context.getString(resources)] and
 * [Context.getString(resources, formatArg...)].
 *
 * Can change languages. Gets string resources from a configuration context created for the
 * given locale, or from the given context itself if no locale is given.
 *
 * @param context what is used to get string resources from.
 * @param locale will change locale [configuration] for new context
 * provided but if null will ignore that.
 */
@SuppressLint("AppBundleLocaleChanges")
class StringProvider(
    context: Context,
    locale: Locale?,
) {
    private val context: Context
    val locale: Locale

    /**
     * The new Configuration carries only the locale, so strings are looked up for that locale.
     */
    init {
        if (locale != null) {
            val configuration = Configuration()
            configuration.setLocale(locale)
            this.context = context.createConfigurationContext(configuration)
            this.locale = locale
        } else {
            Log.debug(
                "Operating system too old or no locale given, using Context that was used for configuration.",
            )
            this.context = context
            this.locale = Locale.ROOT
        }
    }

    fun getString(id: Int): String {
        return context.getString(id)
    }

    fun getString(
        id: Int,
        vararg formatArgs: Any,
    ): String {
        return context.getString(id, *formatArgs)
    }
}
