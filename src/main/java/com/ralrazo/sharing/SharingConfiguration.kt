package com.ralrazo.sharing

/**
 * Where the sharing layer's answers come from, set once at startup.
 *
 * Everything stays plain functions evaluated on every read, so a switch
 * that changes at runtime takes effect without caching getting in the way.
 */
object SharingConfiguration {

    /** Whether developer mode is on. Default false. */
    var developerMode: () -> Boolean = { false }

    /**
     * Where the link planner finds the event link relay. Null means there
     * is nowhere to ask.
     */
    var eventLinkRelay: () -> String? = { null }

    /**
     * Whether sharing works without the sign-up that grants it. Default
     * false.
     */
    var sharingWithoutSignup: () -> Boolean = { false }

    /** Whether the legacy rule spelling is in use. Default false. */
    var legacyRuleSpelling: () -> Boolean = { false }
}
