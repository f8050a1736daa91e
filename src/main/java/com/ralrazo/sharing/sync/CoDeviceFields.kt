/*
 * Turns an event series' timing, inner-anchor and alert settings into shared field values, and
 * merges a received record back over a local series. of writes every field, sending an inheritable
 * value either as the literal text inherit or as its concrete string. applied first checks that
 * the record carries the inner anchor. It then replaces each field only when the record holds a
 * readable value and keeps the local one otherwise.
 */
package com.ralrazo.sharing.sync

import com.ralrazo.data_classes.Duration
import com.ralrazo.models.DisabledDefaultAlerts
import com.ralrazo.models.EventSeries
import com.ralrazo.models.Inheritable
import com.ralrazo.models.InnerEventAnchor
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import kotlinx.datetime.LocalTime

/**
 * The fields of an event template that replicate between co-devices: its declared time, duration
 * and end, the inner-event anchor and its offsets, and the alert settings.
 *
 * Everything optional here uses [Inheritable], so "inherit" survives the trip instead of collapsing
 * into a concrete value. A field the record does not carry leaves the local value alone.
 */
internal object CoDeviceFields {

    private const val INHERIT = "inherit"

    /**
     * Duration travels as whole minutes: a set 90-minute duration becomes the text 90, and an
     * inherited one becomes inherit.
     */
    fun of(node: EventSeries): Map<SharedField, SharedValue> = mapOf(
        SharedField.DECLARED_TIME to SharedValue.Text(node.declaredTime.encode { it.toString() }),
        SharedField.DECLARED_DURATION to SharedValue.Text(node.declaredDuration.encode { it.totalMinutes().toString() }),
        SharedField.DECLARED_END to SharedValue.Text(node.declaredEnd.encode { it.toString() }),
        SharedField.INNER_ANCHOR to SharedValue.Text(node.innerAnchor.name),
        SharedField.INNER_ANCHOR_OFFSET_DAYS to SharedValue.Number(node.innerAnchorOffsetDays),
        SharedField.INNER_ANCHOR_OFFSET_MINUTES to SharedValue.Number(node.innerAnchorOffsetMinutes),
        SharedField.FOLLOWS_BASE_ALERTS to SharedValue.Flag(node.followsBaseAlerts),
        SharedField.DISABLED_DEFAULT_ALERTS to SharedValue.Text(
            DisabledDefaultAlerts.encode(node.disabledDefaultAlerts).orEmpty(),
        ),
    )

    /**
     * of always writes the inner anchor, so its presence marks a record that carries this whole
     * group of fields; a null record counts as not carrying them.
     */
    fun carried(record: SharedRecord?): Boolean = record?.get(SharedField.INNER_ANCHOR) != null

    /** Apply only what the record carries; everything it is silent on keeps the local value. */
    fun applied(series: EventSeries, record: SharedRecord): EventSeries {
        // Without the marker field nothing changes, and the same series instance is returned.
        if (!carried(record)) return series
        // An unknown anchor name, or a time or duration that fails to parse, falls back to the
        // local value instead of failing the merge.
        return series.copy(
            declaredTime = record.text(SharedField.DECLARED_TIME).decode(series.declaredTime) { LocalTime.parse(it) },
            declaredDuration = record.text(SharedField.DECLARED_DURATION).decode(series.declaredDuration) { it.toInt().toDuration() },
            declaredEnd = record.text(SharedField.DECLARED_END).decode(series.declaredEnd) { LocalTime.parse(it) },
            innerAnchor = record.text(SharedField.INNER_ANCHOR)
                ?.let { name -> InnerEventAnchor.entries.firstOrNull { it.name == name } }
                ?: series.innerAnchor,
            innerAnchorOffsetDays = record.number(SharedField.INNER_ANCHOR_OFFSET_DAYS)
                ?: series.innerAnchorOffsetDays,
            innerAnchorOffsetMinutes = record.number(SharedField.INNER_ANCHOR_OFFSET_MINUTES)
                ?: series.innerAnchorOffsetMinutes,
            followsBaseAlerts = if (record.get(SharedField.FOLLOWS_BASE_ALERTS) != null) {
                // Presence is checked before flag is read, so an absent field keeps the local
                // setting.
                record.flag(SharedField.FOLLOWS_BASE_ALERTS)
            } else series.followsBaseAlerts,
            disabledDefaultAlerts = if (record.get(SharedField.DISABLED_DEFAULT_ALERTS) != null) {
                // When encode gives null, of sends an empty string; if decode yields null for the
                // received text, the local alerts stay.
                DisabledDefaultAlerts.decode(record.text(SharedField.DISABLED_DEFAULT_ALERTS))
                    ?: series.disabledDefaultAlerts
            } else series.disabledDefaultAlerts,
        )
    }

    private fun <T> Inheritable<T>.encode(value: (T) -> String): String = when (this) {
        Inheritable.Inherit -> INHERIT
        is Inheritable.Set -> value(this.value)
    }

    private fun <T> String?.decode(
        fallback: Inheritable<T>,
        parse: (String) -> T,
    ): Inheritable<T> = when {
        this == null -> fallback
        // This text cannot parse as a time or a minute count, so it never clashes with a set
        // value.
        this == INHERIT -> Inheritable.Inherit
        else -> runCatching { Inheritable.Set(parse(this)) }.getOrDefault(fallback)
    }
}
