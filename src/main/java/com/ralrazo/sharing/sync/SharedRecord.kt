package com.ralrazo.sharing.sync

import com.ralrazo.sharing.sync.models.SharedAlert
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedLocation
import com.ralrazo.sharing.sync.models.SharedRelation
import com.ralrazo.sharing.sync.models.SharedStamp
import com.ralrazo.sharing.sync.models.SharedTag
import com.ralrazo.sharing.sync.models.SharedTagDefaults
import com.ralrazo.sharing.sync.models.SharedValue

/**
 * One series as a device sees it: a set of stamped fields plus an optional
 * tombstone.
 */
class SharedRecord internal constructor(
    val seriesId: String,
    internal val fields: Map<SharedField, StampedValue>,
    internal val tombstone: SharedStamp?,
) {
    val isDeleted: Boolean get() {
        // With no tombstone the record is never deleted.
        val deadAt = tombstone ?: return false
        // The record stays deleted unless some field was written after the tombstone.
        return fields.values.none { it.stamp > deadAt }
    }

    /** True when the series is marked hidden. */
    val isHidden: Boolean get() = flag(SharedField.HIDDEN)

    /** The device that wrote this series, taken as the lowest stamp anywhere in it. */
    val author: String? get() = fields.values.minOfOrNull { it.stamp }?.deviceId

    fun get(field: SharedField): SharedValue? = fields[field]?.value

    /**
     * Each typed reader treats a value of another kind the same as a missing field. Alerts and
     * dates return null when unset, unlike ids, tags and views, which return an empty list.
     */
    fun text(field: SharedField): String? = (get(field) as? SharedValue.Text)?.value
    fun number(field: SharedField): Int? = (get(field) as? SharedValue.Number)?.value
    /**
     * A missing or non-flag value reads as false.
     */
    fun flag(field: SharedField): Boolean = (get(field) as? SharedValue.Flag)?.value ?: false
    fun date(field: SharedField): String? = (get(field) as? SharedValue.Date)?.isoDate
    fun time(field: SharedField): String? = (get(field) as? SharedValue.Time)?.isoTime
    fun ids(field: SharedField): List<String> = (get(field) as? SharedValue.Ids)?.values ?: emptyList()
    fun alerts(field: SharedField): List<SharedAlert>? = (get(field) as? SharedValue.Alerts)?.values
    fun tagDefaults(field: SharedField): SharedTagDefaults? =
        (get(field) as? SharedValue.TagDefaultsValue)?.value
    fun dates(field: SharedField): List<String>? = (get(field) as? SharedValue.Dates)?.isoDates
    fun tags(field: SharedField): List<SharedTag> = (get(field) as? SharedValue.Tags)?.values ?: emptyList()
    fun place(field: SharedField): SharedLocation? = (get(field) as? SharedValue.Place)?.value
    fun views(field: SharedField): List<String> = (get(field) as? SharedValue.Views)?.values ?: emptyList()

    fun stampOf(field: SharedField): SharedStamp? = fields[field]?.stamp

    /** True when this record already contains a write minted from [deviceId]. */
    fun hasWriteFrom(deviceId: String): Boolean =
        fields.values.any { it.stamp.deviceId == deviceId }

    /** The stored relation, or [SharedRelation.BASE] when missing or unknown. */
    val relation: SharedRelation
        get() = text(SharedField.RELATION)?.let {
            // A stored name that is not a SharedRelation constant falls back to BASE instead of
            // throwing.
            runCatching { SharedRelation.valueOf(it) }.getOrNull()
        } ?: SharedRelation.BASE

    val parentId: String? get() = text(SharedField.PARENT_ID)
}
