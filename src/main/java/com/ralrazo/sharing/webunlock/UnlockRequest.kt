package com.ralrazo.sharing.webunlock

/**
 * The request a web page sends: a 32-char hex session id, a 16-char hex
 * device id and the page's one-time X-Wing public key the grant is sealed to.
 */
class UnlockRequest(
    val sessionId: String,
    val deviceId: String,
    val oneTimePublicKey: ByteArray,
) {
    fun encode(): ByteArray {
        // The id must be 16 bytes times 2 hex chars, which is 32 chars.
        require(sessionId.length == WebUnlock.SESSION_ID_BYTES * 2) {
            "Session id must be ${WebUnlock.SESSION_ID_BYTES * 2} hex chars"
        }
        require(deviceId.length == DEVICE_ID_CHARS) {
            "Device id must be $DEVICE_ID_CHARS hex chars"
        }
        // Hex chars take one UTF-8 byte each, giving 32 bytes, then 16, then the raw key. decode
        // depends on this fixed layout.
        return sessionId.encodeToByteArray() +
            deviceId.encodeToByteArray() +
            oneTimePublicKey
    }

    companion object {
        const val SESSION_ID_CHARS = 32
        const val DEVICE_ID_CHARS = 16

        fun decode(bytes: ByteArray): UnlockRequest? {
            val idChars = WebUnlock.SESSION_ID_BYTES * 2
            // 1216 is the size of the one-time X-Wing public key
            val expectedSize =
                idChars + DEVICE_ID_CHARS + 1216
            // 32 + 16 + 1216 = 1264 bytes. Any other size returns null rather than throwing.
            if (bytes.size != expectedSize) return null
            val sessionId = bytes.copyOfRange(0, idChars).decodeToString()
            val deviceId = bytes.copyOfRange(idChars, idChars + DEVICE_ID_CHARS).decodeToString()
            val publicKey = bytes.copyOfRange(idChars + DEVICE_ID_CHARS, bytes.size)
            // Only lowercase hex passes, so uppercase ids are rejected.
            if (!isHex(sessionId) || !isHex(deviceId)) return null
            return UnlockRequest(sessionId, deviceId, publicKey)
        }

        private fun isHex(value: String): Boolean =
            value.all { it in '0'..'9' || it in 'a'..'f' }
    }
}
