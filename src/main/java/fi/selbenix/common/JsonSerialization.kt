/*
 * Gives the program one shared kotlinx.serialization Json setup; classes decoded with it may mark
 * UUID fields @Contextual, and the private serializer below resolves them.
 */
package fi.selbenix.common

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.contextual

object JsonSerialization {
    /** Reads server JSON: unknown keys are skipped, and a @Contextual UUID is read from its text form. */
    val default: Json = Json {
        ignoreUnknownKeys = true
        serializersModule = SerializersModule { contextual(UuidSerializer) }
    }

    private object UuidSerializer : KSerializer<UUID> {
        /**
         * A UUID is declared as a primitive string, so in JSON it is a plain quoted string in its
         * canonical 36-character form.
         */
        override val descriptor = PrimitiveSerialDescriptor("java.util.UUID", PrimitiveKind.STRING)
        override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.toString())
        /**
         * UUID.fromString throws on malformed text, so one bad id ends the whole decode with an
         * exception.
         */
        override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString())
    }
}
