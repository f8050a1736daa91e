package com.ralrazo.sharing.sync.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Decodes the field map one entry at a time instead of as one whole: a field
 * name or a value that this build cannot decode drops only that entry, where
 * whole-map decoding would fail on the entire map over one unknown entry.
 */
internal object LenientFieldMapSerializer : KSerializer<Map<SharedField, SharedValue?>> {
    private val strict = MapSerializer(
        SharedField.serializer(),
        SharedValue.serializer().nullable,
    )
    /**
     * Shares the strict map's descriptor, so formats see the same map shape either way.
     */
    override val descriptor: SerialDescriptor = strict.descriptor

    /**
     * Writes every entry it is given, so entries skipped on read are not written back.
     */
    override fun serialize(encoder: Encoder, value: Map<SharedField, SharedValue?>) =
        strict.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): Map<SharedField, SharedValue?> {
        // A non-JSON format decodes the whole map strictly.
        val json = decoder as? JsonDecoder ?: return strict.deserialize(decoder)
        return buildMap {
            for ((name, element) in json.decodeJsonElement().jsonObject) {
                val field = runCatching {
                    // The name is decoded by the same Json instance, so its enum-name settings
                    // apply to keys too.
                    json.json.decodeFromJsonElement(SharedField.serializer(), JsonPrimitive(name))
                }.getOrNull() ?: continue // unknown field name: skip this entry only
                // Checked first because an explicit null keeps the field as null. The non-nullable
                // value serializer would fail on it and drop the entry.
                if (element is JsonNull) {
                    this[field] = null
                    continue
                }
                val value = runCatching {
                    json.json.decodeFromJsonElement(SharedValue.serializer(), element)
                }.getOrNull() ?: continue // undecodable value: skip this entry only
                this[field] = value
            }
        }
    }
}
