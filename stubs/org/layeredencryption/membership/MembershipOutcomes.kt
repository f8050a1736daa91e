// Stand-in for the outside library's org.layeredencryption.membership result types: what
// checking a membership log found, and what reconciling it with another device's log decided.
package org.layeredencryption.membership

/** What [MembershipLog.verify] found. */
sealed class MembershipVerification {
    /** The chain and every signature hold; [activeMembers] are lowercase hex signing keys. */
    class Valid(val activeMembers: Set<String>) : MembershipVerification()

    /** The log breaks a rule, named in [reason]. */
    class Invalid(val reason: String) : MembershipVerification()
}

/** What [MembershipLog.resolveFork] decided about a log received from another device. */
sealed class ForkResolution {
    /** No fork to resolve here; [reconciliation] says how the two logs relate. */
    class NotForked(val reconciliation: Reconciliation) : ForkResolution()

    /** The logs forked and the branch that prevails leaves this device out. */
    object ResolverExcluded : ForkResolution()

    /**
     * The logs forked and this device's branch lost: [log] is the prevailing branch with this
     * branch's removals and rules carried over. [newMasterKey] is the last key it rotated to, if
     * it rotated; [revoked] are members active before and not after, other than [lostAdditions]:
     * members added on the losing branch, which are not carried over and must join again.
     * Members are lowercase hex signing keys.
     */
    class Resolved(
        val log: MembershipLog,
        val newMasterKey: ByteArray?,
        val revoked: Collection<String>,
        val lostAdditions: Collection<String>,
    ) : ForkResolution()
}

/** How a received log relates to ours when there is no fork to resolve. */
sealed class Reconciliation {
    /** Theirs is ours with more entries after it, and it verifies. */
    object TheyExtendUs : Reconciliation()

    /** Theirs is ours or an older copy of it. */
    object NothingNew : Reconciliation()

    /** The logs forked and our branch prevails; the other side resolves onto ours. */
    object OurBranchWins : Reconciliation()

    /** The logs share no entry: another group's log. */
    object Unrelated : Reconciliation()

    /** Theirs does not verify. */
    object InvalidBranch : Reconciliation()
}
