package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * A message sent by the host, encoded as JSON with the shared [PublishedEvent] codec.
 */
@Serializable
public data class HostMessage(
    /** One of [MOVED_ON], [ANSWER]. */
    val kind: String,

    val name: String? = null,

    val answer: String? = null,

    val at: Long? = null,
) {
    /**
     * Produces UTF-8 JSON bytes, which decode reads back.
     */
    public fun encode(): ByteArray = PublishedEvent.codec.encodeToString(serializer(), this).encodeToByteArray()

    public companion object {
        // Bytes are read as UTF-8; malformed JSON makes the codec throw, and kind is not checked
        // against the constants.
        public fun decode(bytes: ByteArray): HostMessage =
            PublishedEvent.codec.decodeFromString(serializer(), bytes.decodeToString())

        public const val MOVED_ON: String = "movedOn"
        public const val ANSWER: String = "answer"
    }
}
