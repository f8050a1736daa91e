package com.ralrazo.sharing.sync

import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.storage.SharedCalendarStore

/**
 * Switching the organisation's Calendar over to its own key.
 *
 * [run] advertises this device's support, and either performs the one-way
 * switch once [groupCanSwitch] allows it or, once on the Calendar keys, keeps
 * the grants in step with the group.
 */
class CalendarKeysSwitch(private val store: SharedCalendarStore) {

    /**
     * Run the switch steps for the current group state.
     * @return true when this call performed the one-way switch itself.
     */
    fun run(engine: SyncEngine): Boolean {
        // This runs before the branch, so support is declared on every run, whether or not the
        // switch has happened.
        advertise(engine)
        // A non-null ring means the switch has happened. There is no path back, so from here the
        // run only maintains grants.
        if (engine.calendarKeyring != null) {
            // On the Calendar: raise the rules, revoke departed members, hand
            // over the key in use, then let in whoever THIS device added.
            raiseRules(engine)
            // This runs before the handover, so a departed member's grant is revoked before anyone
            // gets the next key.
            forgetWhoeverLeft(engine)
            handOverTheKeyInUse(engine)
            letInWhoeverThisDeviceAdded(engine)
            return false
        }
        val others = store.otherMemberIds()
        // The empty check matters because all() on an empty set is true, which would let a lone
        // device switch.
        if (others.isEmpty() || !groupCanSwitch(engine, others)) return false
        switch(engine, others)
        return true
    }

    // The group can be switched once either the group's rules say so or every
    // member already reports support.
    private fun groupCanSwitch(engine: SyncEngine, others: Set<String>): Boolean =
        store.onAnyMemberRules() || others.all { CalendarKeysSupport.supports(engine.getState(), it) }

    // When the rules are raised here, adopt the Calendar keys from the store.
    private fun raiseRules(engine: SyncEngine) {
        // Keys are adopted only when this call actually raised the rules.
        if (store.raiseRulesIfFounder()) {
            store.calendarKeys()?.let { engine.adoptKeys(it) }
        }
    }

    // Declare this device read-capable, once, so the organiser can switch.
    private fun advertise(engine: SyncEngine) {
        // This skips the edit once the record exists, so the same record is not rewritten on every
        // run.
        if (CalendarKeysSupport.supports(engine.getState(), engine.deviceId)) return
        engine.edit(CalendarKeysSupport.recordId(engine.deviceId), CalendarKeysSupport.fields())
    }

    /**
     * Let [members] into the Calendar. Only group members not yet granted are
     * let in. [History.FROM_NOW_ON] turns the key now and grants the new key to
     * the members kept and the newcomers; [History.EVERYTHING] hands each
     * newcomer every epoch of this device's key, without a rotation.
     *
     * @return how many of [members] gained the Calendar now.
     */
    fun letIn(engine: SyncEngine, members: Collection<String>, history: History = History.FROM_NOW_ON): Int {
        val ring = engine.calendarKeyring ?: return 0
        val others = store.otherMemberIds()
        val held = CalendarGrants.recipientsOf(engine.getState(), engine.deviceId)
        // Members outside the group, or already holding a grant from this device, are ignored.
        val newcomers = members.filter { it in others && it !in held }
        if (newcomers.isEmpty()) return 0
        // With no rotation, existing grantees already hold every epoch and need nothing new.
        if (history == History.EVERYTHING) {
            // One grant per newcomer carries every epoch of this device's key.
            for (member in newcomers) grant(engine, member, ring.own.epochs)
            return newcomers.size
        }
        // Turn the key, then grant it to the members kept and the newcomers.
        engine.rotateCalendarKey()
        (held.intersect(others) + newcomers).forEach { grant(engine, it, null) }
        // This counts newcomers even when grant skipped one that has no known identity.
        return newcomers.size
    }

    /** How far back a late joiner is handed the Calendar, once the key exists. */
    enum class History {
        /** The key turns the instant they are let in; they start empty. */
        FROM_NOW_ON,

        /** Every epoch of this device's key is handed over. */
        EVERYTHING,
    }

    /**
     * The Timeline members not yet let into the Calendar — whom [letIn] would
     * admit.
     */
    fun notLetIn(engine: SyncEngine): Set<String> =
        store.otherMemberIds() - CalendarGrants.recipientsOf(engine.getState(), engine.deviceId)

    private fun grant(engine: SyncEngine, member: String, epochs: List<Int>?) {
        // With no known identity for the member, nothing is granted and no error is raised.
        engine.grantCalendar(member, store.memberIdentity(member) ?: return, epochs)
    }

    // Every grant-recipient missing from the group has left: rotate the key
    // away from them and hand the new key to whoever stays.
    private fun forgetWhoeverLeft(engine: SyncEngine) {
        val others = store.otherMemberIds()
        // Without this check, an empty group (no log this device is in) would mark every
        // recipient as left and rotate needlessly. A group left with this device alone still
        // revokes whoever went.
        if (others.isEmpty() && store.memberIdentity(engine.deviceId) == null) return
        val left = CalendarGrants.recipientsOf(engine.getState(), engine.deviceId) - others
        if (left.isEmpty()) return
        // The rotation comes first so the handover below grants the new epoch only to members
        // still in the group. The departed are excluded by the intersect.
        engine.rotateCalendarKey()
        handOverTheKeyInUse(engine)
        for (member in left) {
            // Delete every grant record this device addressed to that member.
            for (grantId in CalendarGrants.recordIdsTo(engine.getState(), engine.deviceId, member)) {
                engine.delete(grantId)
            }
        }
        SharingLog.d("Calendar keys: ${left.size} member(s) left; this Calendar moved to a fresh key")
    }

    // Every member let in needs a grant to the key in use. Re-granting is safe:
    // the keyring keeps every epoch per owner.
    private fun handOverTheKeyInUse(engine: SyncEngine) {
        val ring = engine.calendarKeyring ?: return
        // Checking hasGranted for this epoch keeps the handover idempotent across runs.
        val current = ring.own.current
        val owner = engine.deviceId
        val pending = CalendarGrants.recipientsOf(engine.getState(), owner)
            .intersect(store.otherMemberIds())
            .filterNot { CalendarGrants.hasGranted(engine.getState(), owner, it, current) }
        for (member in pending) grant(engine, member, listOf(current))
    }

    // Members this device added but has not let in yet gain the Calendar from
    // now on.
    private fun letInWhoeverThisDeviceAdded(engine: SyncEngine) {
        // Only members this device added are let in here. Other members' additions are left to the
        // device that added them.
        val mine = notLetIn(engine).filter { store.addedByThisDevice(it) }
        val count = letIn(engine, mine)
        if (count > 0) {
            SharingLog.d("Calendar keys: let in $count newcomer(s) this device added, from now on")
        }
    }

    // First entry: start the Calendar's own keyset, grant every epoch of it to
    // the members already reading, then raise the group's rules.
    private fun switch(engine: SyncEngine, others: Set<String>) {
        val keys = store.startCalendarKeys()
        engine.adoptCalendarKeys(keys)
        val reading = alreadyReading(engine, others)
        // Each pre-switch reader gets every epoch, not just the current one.
        for (member in reading) grant(engine, member, keys.own.epochs)
        // Raising the rules after granting means readers already hold the key when the rules
        // change.
        raiseRules(engine)
        SharingLog.d("Switched to calendar keys; handed this Calendar to ${reading.size} of ${others.size} member(s)")
    }

    // Who gets the key on the spot: the members from before the switch, and
    // only when this device was one of them too.
    private fun alreadyReading(engine: SyncEngine, others: Set<String>): Set<String> {
        val reading = store.membersFromBeforeTheSwitch()
        // If this device was not itself a member before the switch, it grants to nobody.
        if (engine.deviceId !in reading) return emptySet()
        return others.intersect(reading)
    }
}
