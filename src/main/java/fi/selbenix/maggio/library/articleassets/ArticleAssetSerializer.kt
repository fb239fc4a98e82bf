/*
 * Converts article assets to and from JSON objects with "local_name" and "remote_url" keys, and
 * uses require to reject any encoder or decoder that is not JSON-based.
 */
package fi.selbenix.maggio.library.articleassets

import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.internal.AbstractJsonTreeEncoder

internal object ArticleAssetSerializer: KSerializer<ArticleAsset> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ArticleAsset")

    override fun deserialize(decoder: Decoder): ArticleAsset {
        require(decoder is JsonDecoder)
        val element = decoder.decodeJsonElement()
        require(element is JsonObject)

        var localName = element["local_name"]?.jsonPrimitive?.content
        // Strips one leading app-assets prefix, with or without a slash, so
        // "/app-assets/img/a.png" becomes "img/a.png"; other names are kept unchanged.
        localName = when {
            localName?.startsWith("app-assets/") == true -> localName.drop("app-assets/".length)
            localName?.startsWith("/app-assets/") == true -> localName.drop("/app-assets/".length)
            else -> localName
        }
        // A malformed URL string makes the URL constructor throw, and a missing key leaves this
        // null.
        val remoteUrl: URL? = element["remote_url"]?.jsonPrimitive?.content?.let { URL(it) }

        // A missing local name or remote URL fails here with a NullPointerException instead of
        // producing a partial asset.
        return ArticleAsset(
            localName = localName!!,
            remoteUrl = remoteUrl!!,
        )
    }

    override fun serialize(encoder: Encoder, value: ArticleAsset) {
        require(encoder is AbstractJsonTreeEncoder)
        val content = buildJsonObject {
            put("local_name", value.localName)
            put("remote_url", value.remoteUrl.toString())
        }
        encoder.encodeJsonElement(content)
    }
}
