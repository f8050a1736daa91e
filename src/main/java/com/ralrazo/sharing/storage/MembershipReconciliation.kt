package com.ralrazo.sharing.storage

/**
 * What reconciling our membership log with another device's did, as far as
 * the user has to be told about it.
 */
data class MembershipReconciliation(
    /** The other device's log was adopted. */
    val adopted: Boolean,
    /** A calendar of its own was split off. */
    val forked: Boolean = false,
    /** This device gave up its place in the calendar. */
    val excluded: Boolean = false,
    /** User ids whose access went with the old log. */
    val revoked: List<String> = emptyList(),
    /** Additions that could not be carried over and were dropped. */
    val additionsLost: List<String> = emptyList(),
)
