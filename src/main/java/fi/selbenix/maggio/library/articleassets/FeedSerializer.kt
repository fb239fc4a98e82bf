/*
 * Converts a Feed to and from JSON by hand, working on the JSON tree. serialize writes an object
 * whose single "app-assets" key holds each asset encoded with the ArticleAsset serializer, and
 * deserialize reads that array back into a Feed. Both directions accept only JSON encoders and
 * decoders and check this up front with require.
 */
package fi.selbenix.maggio.library.articleassets

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.internal.AbstractJsonTreeEncoder

internal object FeedSerializer : KSerializer<Feed> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Feed")

    override fun serialize(encoder: Encoder, value: Feed) {
        require(encoder is AbstractJsonTreeEncoder)

        encoder.encodeJsonElement(JsonObject(buildMap {
            put("app-assets", JsonArray(value.assets.map { encoder.json.encodeToJsonElement(ArticleAsset.serializer(), it) }))
        }))
    }

    override fun deserialize(decoder: Decoder): Feed {
        require(decoder is JsonDecoder)

        val jsonObject = decoder.decodeJsonElement()
        require(jsonObject is JsonObject)

        // Either the hyphenated or the underscored key is accepted, and "app-assets" wins when
        // both exist; a missing key or a non-array value throws IllegalArgumentException.
        val assets = (jsonObject["app-assets"] ?: jsonObject["app_assets"]) as? JsonArray
            ?: throw IllegalArgumentException("Failed requirement.")

        return Feed(
            assets.map { decoder.json.decodeFromJsonElement(ArticleAsset.serializer(), it) }
        )
    }
}
