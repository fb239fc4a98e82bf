/*
 * Serializable ad record holding a UUID and the base URL the ad is served from; the archive URL is
 * derived from that base.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.net.Uri
import fi.selbenix.common.UrlSerializer
import java.net.URL
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SuppressLint("UnsafeOptInUsageError")
@Serializable
data class AdInfo(@Contextual val uuid: UUID, @SerialName("baseURL") @Serializable(with = UrlSerializer::class) val baseUrl: URL) {

    val packageUrl: URL by lazy {
        URL(Uri.parse(baseUrl.toString()).buildUpon().appendPath("package.zip").build().toString())
    }

}
