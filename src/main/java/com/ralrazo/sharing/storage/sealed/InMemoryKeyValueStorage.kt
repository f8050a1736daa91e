package com.ralrazo.sharing.storage.sealed

/**
 * A fully in-memory [KeyValueStorage] — no persistence.
 */
public class InMemoryKeyValueStorage : KeyValueStorage {
    /**
     * mutableMapOf keeps insertion order, so keys() lists keys in the order they were first set.
     */
    private val values = mutableMapOf<String, String>()

    override fun get(key: String): String? = values[key]
    override fun set(key: String, value: String) {
        values[key] = value
    }

    override fun remove(key: String) {
        values.remove(key)
    }

    /** A snapshot of the keys currently stored. */
    override fun keys(): List<String> = values.keys.toList()
}
