package com.ralrazo.securestorage

/**
 * A persistent store of secrets by alias: identity keys, master keys and
 * other key material.
 *
 * [get] returns the bytes last given to [put] under the same alias, or
 * null once they are removed or if none were ever put.
 */
interface SecretStore {
    /** Stores [secret] under [alias], replacing what was there. */
    fun put(alias: String, secret: ByteArray)

    /** The secret under [alias], or null if there is none. */
    fun get(alias: String): ByteArray?

    /** Forgets the secret under [alias]; nothing happens if there is none. */
    fun remove(alias: String)

    /** Whether a secret is stored under [alias]. */
    fun contains(alias: String): Boolean
}
