/*
 * Lets serializable classes hold java.net.URL fields, written and read as their string form.
 */
package fi.selbenix.common

import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A URL as its text in JSON. */
object UrlSerializer : KSerializer<URL> {
    override val descriptor = PrimitiveSerialDescriptor("java.net.URL", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: URL) = encoder.encodeString(value.toString())
    /**
     * The URL constructor throws MalformedURLException for text with no known protocol, which
     * stops the decode.
     */
    override fun deserialize(decoder: Decoder): URL = URL(decoder.decodeString())
}
