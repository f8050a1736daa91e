/*
 * Each alias is used directly as a key in the wrapped SealedStore, so secrets share its key space
 * with anything else stored there; every call simply delegates.
 */
package com.ralrazo.sharing.storage.sealed

import com.ralrazo.securestorage.SecretStore

/**
 * A [SecretStore] backed directly by an already-opened [SealedStore].
 */
public class SealedSecretStore(
    private val sealed: SealedStore,
) : SecretStore {
    override fun put(alias: String, secret: ByteArray) {
        sealed.put(alias, secret)
    }

    override fun get(alias: String): ByteArray? = sealed.get(alias)

    override fun remove(alias: String) {
        sealed.remove(alias)
    }

    override fun contains(alias: String): Boolean = sealed.contains(alias)
}
