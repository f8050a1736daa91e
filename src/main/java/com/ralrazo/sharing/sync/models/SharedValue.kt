/*
 * Lists every kind of value a shared field can hold. Each kind is a serializable data class whose
 * serial name is the type tag kotlinx.serialization writes and reads. Dates and times are kept as
 * ISO strings, and the extra constructors build them from kotlinx-datetime types.
 */
package com.ralrazo.sharing.sync.models

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A typed field value, serialized polymorphically under its serial name.
 */
@Serializable
sealed interface SharedValue {
    /**
     * The serial name is the tag stored in encoded data, so renaming it stops existing payloads
     * from decoding.
     */
    @Serializable
    @SerialName("text")
    data class Text(val value: String) : SharedValue

    @Serializable
    @SerialName("number")
    data class Number(val value: Int) : SharedValue

    @Serializable
    @SerialName("flag")
    data class Flag(val value: Boolean) : SharedValue

    @Serializable
    @SerialName("date")
    data class Date(val isoDate: String) : SharedValue {
        /**
         * LocalDate.toString gives ISO-8601 text, which is what isoDate holds.
         */
        constructor(date: LocalDate) : this(date.toString())
    }

    @Serializable
    @SerialName("time")
    data class Time(val isoTime: String) : SharedValue {
        constructor(time: LocalTime) : this(time.toString())
    }

    @Serializable
    @SerialName("dates")
    data class Dates(val isoDates: List<String>) : SharedValue {
        /**
         * The dates are sorted before conversion, so the same dates given in any order produce
         * equal Dates values; duplicates are kept.
         */
        constructor(dates: Collection<LocalDate>) : this(dates.sorted().map { it.toString() })
    }

    @Serializable
    @SerialName("alerts")
    data class Alerts(val values: List<SharedAlert>) : SharedValue

    @Serializable
    @SerialName("tagDefaults")
    data class TagDefaultsValue(val value: SharedTagDefaults) : SharedValue

    @Serializable
    @SerialName("ids")
    data class Ids(val values: List<String>) : SharedValue

    @Serializable
    @SerialName("tags")
    data class Tags(val values: List<SharedTag>) : SharedValue

    @Serializable
    @SerialName("place")
    data class Place(val value: SharedLocation) : SharedValue

    @Serializable
    @SerialName("views")
    data class Views(val values: List<String>) : SharedValue
}
