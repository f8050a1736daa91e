/*
 * Maps each sharing-prefs property onto one named entry of a SealedStore, so every read and write
 * goes straight to storage with nothing cached. Byte-array fields are stored as they are, string
 * fields as UTF-8 bytes, and the single Boolean as its text form. The bytes and text helpers each
 * build one delegate per property, fixed to its entry name.
 */
package com.ralrazo.sharing.storage.sealed

import com.ralrazo.sharing.storage.SharingPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * [SharingPreferences] backed by a [SealedStore]: every sharing-prefs field is kept sealed at rest.
 * Setting a field to null removes its entry.
 */
class SealedSharingPreferences(
    private val sealed: SealedStore,
) : SharingPreferences {

    /**
     * Entry names are fixed strings, and the store hashes them into keys, so renaming one leaves
     * the old value under a key this class no longer reads.
     */
    override var deviceIdentity: ByteArray? by bytes("device_identity")
    override var calendarId: String? by text("calendar_id")
    override var membershipLog: ByteArray? by bytes("membership_log")
    override var partnerName: String? by text("partner_name")
    override var memberNames: String? by text("member_names")
    override var ownName: String? by text("own_name")
    override var ownNameSaidAt: String? by text("own_name_said_at")
    override var ownNameAsked: String? by text("own_name_asked")
    override var retiredRelaySlots: String? by text("retired_relay_slots")
    override var memberLastSeen: String? by text("member_last_seen")
    override var coDeviceIds: String? by text("co_device_ids")
    override var linkedDevices: String? by text("linked_devices")
    override var relayRemoval: String? by text("relay_removal")
    override var sharingTier: String? by text("sharing_tier")
    override var partnerAckedMarks: String? by text("partner_acked_marks")
    override var relayBaseUrl: String? by text("relay_base_url")

    /**
     * Unlike the delegated fields, this entry is never removed. False is written as "false", and
     * an absent or unopenable entry also reads as false, so the two cannot be told apart.
     */
    override var syncServerChosenExplicitly: Boolean
        get() = sealed.get("sync_server_chosen_explicitly")?.decodeToString() == "true"
        set(value) {
            sealed.put("sync_server_chosen_explicitly", value.toString().encodeToByteArray())
        }

    private fun bytes(name: String): ReadWriteProperty<Any?, ByteArray?> =
        object : ReadWriteProperty<Any?, ByteArray?> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): ByteArray? =
                sealed.get(name)

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: ByteArray?) {
                if (value == null) sealed.remove(name) else sealed.put(name, value)
            }
        }

    private fun text(name: String): ReadWriteProperty<Any?, String?> =
        object : ReadWriteProperty<Any?, String?> {
            // An entry that fails to open in the store reads as null here, the same as a field
            // that was never set.
            override fun getValue(thisRef: Any?, property: KProperty<*>): String? =
                sealed.get(name)?.decodeToString()

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
                if (value == null) sealed.remove(name) else sealed.put(name, value.encodeToByteArray())
            }
        }
}
