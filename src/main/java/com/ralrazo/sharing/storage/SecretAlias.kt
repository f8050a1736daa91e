package com.ralrazo.sharing.storage

/** Secret-store aliases built from an id. */
object SecretAlias {
    /** The alias of the web unlock key kept for the linked device [memberId]. */
    fun webUnlockKey(memberId: String): String = "calendite/v1/web-unlock-key/$memberId"
}
