package com.ralrazo.sharing.relay

/** Orders map entries by their string key. */
class MapEntryKeyComparator<T> : Comparator<Map.Entry<*, *>> {
    /**
     * Both keys must be Strings; any other key throws ClassCastException here.
     */
    override fun compare(a: Map.Entry<*, *>, b: Map.Entry<*, *>): Int =
        compareValues(a.key as String, b.key as String)
}
