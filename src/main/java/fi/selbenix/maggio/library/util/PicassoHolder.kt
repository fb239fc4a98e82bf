package fi.selbenix.maggio.library.util

import android.content.Context
import fi.selbenix.common.interfaces.AppdataNetworking
import okhttp3.OkHttpClient

/**
 * Keeps what image loading is set up with: the context, the HTTP client and the networking.
 */
object PicassoHolder {
    var context: Context? = null
        private set
    var httpClient: OkHttpClient? = null
        private set
    var networking: AppdataNetworking? = null
        private set

    fun configure(context: Context, httpClient: OkHttpClient, networking: AppdataNetworking) {
        this.context = context.applicationContext
        this.httpClient = httpClient
        this.networking = networking
    }
}
