/*
 * Derives a device id as the first 8 bytes of the signing public key in hex, 16 characters long,
 * either from the raw key bytes or from a stored hex key.
 */
package com.ralrazo.sharing.sync

import org.layeredencryption.toHexString

/**
 * The identity of a device: the hex prefix of its signing public key.
 */
object DeviceIds {

    private const val ID_BYTES = 8

    fun fromPublicKey(signingPublicKey: ByteArray): String =
        signingPublicKey.copyOfRange(0, ID_BYTES).toHexString()

    /** The same id, read straight off a member's stored public key. */
    fun fromPublicKeyHex(signingPublicKeyHex: String): String =
        signingPublicKeyHex.take(ID_BYTES * 2).lowercase()
}
