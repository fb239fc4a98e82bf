package fi.selbenix.maggio.library.util

import android.content.Context
import fi.selbenix.common.interfaces.AppdataNetworking
import okhttp3.OkHttpClient

/**
 * Given what image loading is set up with: the context, the HTTP client and the networking;
 * nothing in the app loads images with them yet.
 */
object PicassoHolder {
    fun configure(context: Context, httpClient: OkHttpClient, networking: AppdataNetworking) {}
}
