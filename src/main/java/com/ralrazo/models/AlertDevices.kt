package com.ralrazo.models

import kotlinx.serialization.json.Json

/**
 * Text form of the devices an alert rings on: a set of device ids, where the empty set means every
 * device. Every device is sent as no text at all, so payloads that leave the field out read as
 * every device.
 */
object AlertDevices {

    /** Null for every device; otherwise a JSON array of the ids in sorted order. */
    fun encode(deviceIds: Set<String>): String? =
        if (deviceIds.isEmpty()) null else Json.encodeToString(deviceIds.sorted())

    /** The ids [token] holds, the empty set (every device) for null; throws on malformed text. */
    fun decode(token: String?): Set<String> =
        if (token == null) emptySet() else Json.decodeFromString<List<String>>(token).toSet()
}
