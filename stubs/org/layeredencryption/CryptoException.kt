// Stand-in for the org.layeredencryption crypto library: the one exception its operations raise
// when a key, a tag or an encoding does not check out.
package org.layeredencryption

/** A failed cryptographic operation or an unreadable encoding. */
open class CryptoException(message: String, cause: Throwable? = null) : Exception(message, cause)
