/*
 * Writes field lists the same way a plain list serializer would, but when reading JSON it decodes
 * each array element separately, so one malformed entry is dropped instead of failing the whole
 * record.
 */
package com.ralrazo.sharing.sync.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonArray

/** Decodes a field list from JSON, skipping entries that fail to decode. */
object LenientCheckpointFieldsSerializer : KSerializer<List<CheckpointField>> {
    private val strict = ListSerializer(CheckpointField.serializer())
    override val descriptor: SerialDescriptor = strict.descriptor

    override fun serialize(encoder: Encoder, value: List<CheckpointField>) {
        strict.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): List<CheckpointField> {
        // Formats other than JSON fall back to strict decoding, where any bad element still fails
        // the whole list.
        val jsonDecoder = decoder as? JsonDecoder ?: return strict.deserialize(decoder)
        // jsonArray throws if the value is not an array, so only element-level failures are
        // forgiven.
        val elements = jsonDecoder.decodeJsonElement().jsonArray
        // For example, three elements with the second malformed give a two-item list in the
        // original order.
        return elements.mapNotNull { element ->
            runCatching {
                jsonDecoder.json.decodeFromJsonElement(CheckpointField.serializer(), element)
            }.getOrNull()
        }
    }
}
