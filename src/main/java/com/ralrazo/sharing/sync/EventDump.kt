/*
 * Turns an event series into text lines: one for the series, then one indented line per inner and
 * per variant event, each group sorted by id, all built by line in a fixed field order.
 */
package com.ralrazo.sharing.sync

import com.ralrazo.models.EventSeries
import com.ralrazo.models.getTime

/**
 * Renders one series as text lines: the series itself, then its inner and
 * variant events, each sorted by id.
 */
object EventDump {

    fun describe(series: EventSeries): List<String> {
        return buildList {
            add(line(series))
            series.innerEvents
                .sortedBy { it.id }
                .forEach { add("  inner ${line(it)}") }
            series.variantEvents
                .sortedBy { it.id }
                .forEach { add("  variant ${line(it)}") }
        }
    }

    private fun line(series: EventSeries): String = buildString {
        // Ids, parent ids and owner ids are cut to their first eight characters.
        append(series.id.take(8))
        append(" '${series.title}'")
        append(" relation=${series.relation.name}")
        append(" kind=${series.kind.name}")
        append(" start=${series.startDate}")
        series.endDate?.let { append(" end=$it") }
        // All-day series print all-day instead of a getTime result.
        append(" time=${if (series.allDay) "all-day" else getTime(series)}")
        append(" rule='${series.dslRule}'")
        series.parentId?.let { append(" parent=${it.take(8)}") }
        // Shows just the excluded-variant count, omitted when zero.
        if (series.excludedVariantIds.isNotEmpty())
            append(" excludes=${series.excludedVariantIds.size}")
        if (series.draft) append(" draft")
        series.ownerId?.let { append(" owner=${it.take(8)}") }
    }
}
