package com.ralrazo.sharing.storage

import com.ralrazo.securestorage.SecretStore

/**
 * [SecretStore] for the own-devices calendar.
 *
 * The device-wide keys in [PHONE_WIDE] pass straight through to the shared
 * store under their own aliases, so this device keeps one identity. Every
 * other alias is stored in the shared store under [PREFIX], apart from the
 * people calendar's secrets.
 */
class OwnDevicesSecretStore(private val shared: SecretStore) : SecretStore {

    override fun put(alias: String, secret: ByteArray) = shared.put(aliasFor(alias), secret)

    override fun get(alias: String): ByteArray? = shared.get(aliasFor(alias))

    /**
     * Removing a PHONE_WIDE alias through this store deletes the device's single shared key, and
     * the people calendar loses it as well.
     */
    override fun remove(alias: String) = shared.remove(aliasFor(alias))

    override fun contains(alias: String): Boolean = shared.contains(aliasFor(alias))

    /**
     * Matching is exact. "calendite/v2/master-keys" becomes
     * "calendite/own-devices/calendite/v2/master-keys", kept apart from the people calendar's
     * master keys.
     */
    private fun aliasFor(alias: String): String =
        if (alias in PHONE_WIDE) alias else PREFIX + alias

    private companion object {
        const val PREFIX = "calendite/own-devices/"

        // Keys held once per device rather than per calendar.
        val PHONE_WIDE = setOf(
            "calendite/v2/device-signing",
            "calendite/v1/device-x25519",
            "calendite/v1/device-xwing",
            "calendite/v1/sealed-store-key",
        )
    }
}
