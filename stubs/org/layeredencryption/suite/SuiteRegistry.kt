// Stand-in for the org.layeredencryption crypto library: its algorithm suites. There is one suite,
// id 1: Ed25519 + ML-DSA-65 signatures, X-Wing key encapsulation, AES-256-GCM.
package org.layeredencryption.suite

/** A set of algorithms an identity's keys belong to. */
class Suite internal constructor(val id: Int)

/** Looks suites up by id. */
object SuiteRegistry {
    /** The id new identities are made under. */
    internal const val CURRENT_ID = 1

    private val suites = mapOf(CURRENT_ID to Suite(CURRENT_ID))

    /** The suite with [suiteId]; throws [IllegalArgumentException] for an unknown id. */
    fun require(suiteId: Int): Suite =
        requireNotNull(suites[suiteId]) { "Unknown suite $suiteId" }
}
