package com.ralrazo.sharing.sync

import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue

/**
 * A member's display name, carried as an ordinary synced record.
 */
object MemberNameRecords {

    /** The name record id for [deviceId]. */
    fun recordId(deviceId: String): String = PREFIX + deviceId

    /** Whether [op] is a member name record at all, whatever its value means. */
    fun isName(op: SyncOp): Boolean = op.seriesId.startsWith(PREFIX)

    /** Field values of a member name record holding [name]. */
    fun fields(name: String): Map<SharedField, SharedValue> = mapOf(
        SharedField.RELATION to SharedValue.Text("MEMBER_NAME"),
        SharedField.MEMBER_NAME to SharedValue.Text(clean(name)),
    )

    /** Refuse a member name record written by anyone but its owner. */
    fun mayWrite(laneOwner: String, op: SyncOp): Boolean =
        !isName(op) || op.seriesId == recordId(laneOwner)

    /** The cleaned name recorded for [deviceId], or null if none or blank. */
    fun nameOf(state: SyncState, deviceId: String): String? {
        // The name is cleaned again on read because the record arrives through sync, so its text
        // need not have passed through fields(). A name that cleans to nothing yields null.
        return state.record(recordId(deviceId))
            ?.text(SharedField.MEMBER_NAME)
            ?.let { clean(it) }
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Collapse a name to a single line of single-spaced text, at most
     * [MAX_LENGTH] characters.
     */
    fun clean(name: String): String =
        name.lines()
            .joinToString(" ")
            .trim()
            .replace(Regex("\\s+"), " ")
            .take(MAX_LENGTH)
            .trim()

    /**
     * isName matches any id with this prefix, but mayWrite accepts only the owner's exact id. Lane
     * owner d1 may write member-name:d1 but not member-name:d2.
     */
    private const val PREFIX = "member-name:"

    /**
     * Single-line and short. This is an identity label, not free-form content.
     */
    const val MAX_LENGTH = 60
}
