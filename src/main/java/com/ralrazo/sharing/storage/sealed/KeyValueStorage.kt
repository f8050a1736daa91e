/*
 * Declares a small string-to-string store with get, set, remove and key listing. setChecked reads
 * the value back after set, so a write that reads back differently fails with
 * IllegalStateException instead of passing silently.
 */
package com.ralrazo.sharing.storage.sealed

/** A small string-keyed, string-valued store that [SealedStore] keeps its entries in. */
interface KeyValueStorage {
    fun get(key: String): String?

    fun set(key: String, value: String)

    /**
     * Like [set], but throws when the value cannot be read back afterwards, so a write that did not
     * land is not taken for one that did.
     */
    fun setChecked(key: String, value: String) {
        set(key, value)
        check(get(key) == value) { "Could not store $key" }
    }

    fun remove(key: String)

    fun keys(): List<String>
}
