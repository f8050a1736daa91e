// Stand-in for the org.layeredencryption crypto library: the ferry that carries a group's
// membership log to a newly paired device. Callers supply its two ends.
package org.layeredencryption.pairing

import org.layeredencryption.envelope.EpochKeys
import org.layeredencryption.membership.MembershipLog

/** Where a pairing leaves the group's log for the joiner and fetches it back. */
object PairingFerry {
    /** Leaves [MembershipLog] where holders of the same keys can fetch it. */
    interface LogPublisher {
        suspend fun publish(log: MembershipLog, keys: EpochKeys)
    }

    /** Fetches the log left under [EpochKeys]; null when there is none yet. */
    interface LogFetcher {
        suspend fun fetch(keys: EpochKeys): ByteArray?
    }
}
