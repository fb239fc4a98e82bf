package fi.selbenix.common.networking

import android.util.Base64

object NetworkUtils {
    /** The value of an HTTP Basic Authorization header: "Basic " and base64 of "username:password" in UTF-8. */
    @JvmStatic
    fun encodeBasicAuthorization(username: String, password: String): String =
        "Basic " + Base64.encodeToString("$username:$password".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
}
