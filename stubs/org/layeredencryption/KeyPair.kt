// Stand-in for the org.layeredencryption crypto library: a public/private key pair as raw bytes.
package org.layeredencryption

/** A key pair; the layout of each half is the algorithm's. */
class KeyPair(val publicKey: ByteArray, val privateKey: ByteArray)
