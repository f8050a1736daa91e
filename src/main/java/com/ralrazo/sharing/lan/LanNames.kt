package com.ralrazo.sharing.lan

import org.layeredencryption.CryptoProvider
import org.layeredencryption.toHexString

/**
 * Helpers that derive the mDNS instance **names** we advertise and browse for,
 * depending only on [CryptoProvider].
 *
 * The service TYPE is the fixed `_calendite._tcp`. An instance NAME is always a
 * truncated digest or HMAC output rather than the secret material itself.
 *
 *  - Pairing rendezvous name = `pair-<rid[0:NAME_BYTES].hex>`.
 *  - Sync rendezvous name = `cal-<HMAC(instance_root, dateBucket/deviceId)[0:NAME_BYTES].hex>`.
 */
object LanNames {

    /**
     * The single DNS-SD service type used by Calendite on the LAN.
     */
    const val SERVICE_TYPE: String = "_calendite._tcp"

    /** Number of bytes kept from the digest, so the hex label stays short. */
    private const val NAME_BYTES = 12

    /**
     * Derive the pairing rendezvous instance name:
     * `"pair-" + hex(rid[0:NAME_BYTES])`.
     */
    fun pairingInstanceName(rid: ByteArray): String =
        // `rid` is used as-is and only truncated; no re-hashing.
        "pair-" + rid.copyOfRange(0, NAME_BYTES).toHexString()

    /**
     * Derive the sync `instance_root` from the team master key:
     * `HKDF(master_key, info="calendite/v1/lan-instance", len=32)`.
     */
    fun syncInstanceRoot(provider: CryptoProvider, masterKey: ByteArray): ByteArray =
        provider.hkdfSha256(
            inputKeyMaterial = masterKey,
            salt = null,
            info = INSTANCE_ROOT_LABEL,
            outputLength = 32,
        )

    /** HKDF `info` label for the sync instance root. */
    private val INSTANCE_ROOT_LABEL: ByteArray =
        "calendite/v1/lan-instance".encodeToByteArray()

    /**
     * Derive a sync rendezvous name for `(dateBucket, deviceId)`:
     * `"cal-" + hex(HMAC(instance_root, dateBucket || "/" || deviceId)[0:NAME_BYTES])`.
     */
    fun syncInstanceName(
        provider: CryptoProvider,
        instanceRoot: ByteArray,
        dateBucket: String,
        deviceId: String,
    ): String {
        // The string is UTF-8 encoded, so any change to dateBucket or deviceId gives a different
        // HMAC input and a different name.
        val input = "$dateBucket/$deviceId".encodeToByteArray()
        // HMAC-SHA256 yields 32 bytes, and only the first 12 are kept. That gives 24 hex
        // characters, so the name is "cal-" plus 24 characters, 28 in total, which fits in a
        // single 63-byte DNS label. Peers holding the same instanceRoot get the same name for the
        // same pair.
        val mac = provider.hmacSha256(instanceRoot, input)
        // The HMAC output is truncated directly to NAME_BYTES and used as the
        // DNS-SD instance name.
        return "cal-" + mac.copyOfRange(0, NAME_BYTES).toHexString()
    }
}
