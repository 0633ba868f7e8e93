/*
 * Lets kotlinx.serialization handle an InternalDittoJsonSerializable by converting it to a
 * JsonElement and back, so the JsonElement serializer does the work in both directions.
 */
package com.talveno.internal.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

/**
 * Serializes [InternalDittoJsonSerializable] as the JSON element it stands for.
 */
class InternalDittoJsonSerializableCompatSerializer : KSerializer<InternalDittoJsonSerializable> {
    /**
     * Sharing JsonElement's descriptor makes formats treat this value exactly like a JsonElement.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: InternalDittoJsonSerializable) =
        encoder.encodeSerializableValue(JsonElement.serializer(), value.toJsonElement())

    override fun deserialize(decoder: Decoder): InternalDittoJsonSerializable =
        decoder.decodeSerializableValue(JsonElement.serializer()).toInternalDittoJsonSerializable()
}
