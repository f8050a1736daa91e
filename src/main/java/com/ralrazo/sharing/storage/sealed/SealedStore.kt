package com.ralrazo.sharing.storage.sealed

import kotlin.io.encoding.Base64
import org.layeredencryption.Cascade
import org.layeredencryption.CryptoProvider
import org.layeredencryption.toHexString

/**
 * A small string-keyed store of named byte blobs, each sealed under the one root key and kept
 * Base64-encoded in a [KeyValueStorage].
 *
 * Values are sealed; keys are the namespace followed by the sha256 hash of `namespace/name`,
 * so names are not written in clear.
 *
 * @param storage the small string preferences store.
 * @param namespace prefixes every key, keeping several independent `SealedStore`s from colliding in
 * the same [KeyValueStorage].
 */
class SealedStore(
    private val provider: CryptoProvider,
    private val rootKey: ByteArray,
    private val storage: KeyValueStorage,
    private val namespace: String,
) {
    operator fun get(name: String): ByteArray? {
        val encoded = storage.get(keyFor(name)) ?: return null
        // Any failure to open (wrong root key, or ciphertext tampered with in storage) yields null,
        // the same as an absent entry.
        return runCatching {
            // Base64 decoding also runs inside runCatching, so malformed stored text reads as null
            // too.
            Cascade.open(provider, rootKey, decode(encoded), aad(name))
        }.getOrNull()
    }

    fun put(name: String, value: ByteArray) {
        storage.set(keyFor(name), encode(Cascade.seal(provider, rootKey, value, aad(name))))
    }

    /** Like [put], but writes through [KeyValueStorage.setChecked]. */
    fun putChecked(name: String, value: ByteArray) {
        storage.setChecked(keyFor(name), encode(Cascade.seal(provider, rootKey, value, aad(name))))
    }

    fun remove(name: String) {
        storage.remove(keyFor(name))
    }

    /**
     * This checks presence only and does not open the entry, so it can be true while get returns
     * null.
     */
    operator fun contains(name: String): Boolean = storage.get(keyFor(name)) != null

    /**
     * Only the name part is hidden by the hash. The clear namespace prefix is what wipe matches
     * on.
     */
    private fun keyFor(name: String): String =
        "$namespace/${provider.sha256("$namespace/$name".encodeToByteArray()).toHexString()}"

    // Binding each ciphertext to (namespace, name) means a sealed entry cut out of a different slot
    // fails to open rather than silently standing in for this one.
    private fun aad(name: String): ByteArray = "$namespace/$name".encodeToByteArray()

    companion object {
        fun encode(bytes: ByteArray): String = Base64.encode(bytes)

        fun decode(text: String): ByteArray = Base64.decode(text)

        /**
         * Removes every entry in [storage] whose key starts with `[namespace]/`.
         */
        fun wipe(storage: KeyValueStorage, namespace: String) {
            // The prefix match also catches nested namespaces: wiping "a" removes entries of
            // namespace "a/b" but not of "ab". It needs no root key, so it still works after the
            // key is lost.
            storage.keys()
                .filter { it.startsWith("$namespace/") }
                .forEach(storage::remove)
        }
    }
}
