package com.ralrazo.sharing.sync.models

/**
 * A typed field value, serialized polymorphically under its serial name.
 */
@kotlinx.serialization.Serializable
sealed interface SharedValue {
    /**
     * The serial name is the type discriminator in the payload. Renaming it stops earlier payloads
     * from decoding.
     */
    @kotlinx.serialization.Serializable
    @kotlinx.serialization.SerialName("text")
    data class Text(val value: String) : SharedValue

    @kotlinx.serialization.Serializable
    @kotlinx.serialization.SerialName("number")
    data class Number(val value: Int) : SharedValue

    @kotlinx.serialization.Serializable
    @kotlinx.serialization.SerialName("flag")
    data class Flag(val value: Boolean) : SharedValue

    @kotlinx.serialization.Serializable
    @kotlinx.serialization.SerialName("date")
    data class Date(val isoDate: String) : SharedValue {
        /**
         * Stored as ISO-8601 yyyy-MM-dd text.
         */
        constructor(date: kotlinx.datetime.LocalDate) : this(date.toString())
    }

    @kotlinx.serialization.Serializable
    @kotlinx.serialization.SerialName("time")
    data class Time(val isoTime: String) : SharedValue {
        /**
         * Stored as ISO-8601 text from LocalTime.toString, which drops zero seconds, so
         * nine-thirty becomes "09:30".
         */
        constructor(time: kotlinx.datetime.LocalTime) : this(time.toString())
    }

    @kotlinx.serialization.Serializable
    @kotlinx.serialization.SerialName("dates")
    data class Dates(val isoDates: List<String>) : SharedValue {
        /**
         * Sorted before conversion, so the same dates always give the same list whatever the input
         * order, and equality follows. Duplicates in the collection are kept.
         */
        constructor(dates: Collection<kotlinx.datetime.LocalDate>) : this(dates.sorted().map { it.toString() })
    }

    @kotlinx.serialization.Serializable
    @kotlinx.serialization.SerialName("alerts")
    data class Alerts(val values: List<SharedAlert>) : SharedValue

    @kotlinx.serialization.Serializable
    @kotlinx.serialization.SerialName("tagDefaults")
    data class TagDefaultsValue(val value: SharedTagDefaults) : SharedValue

    @kotlinx.serialization.Serializable
    @kotlinx.serialization.SerialName("ids")
    data class Ids(val values: List<String>) : SharedValue

    @kotlinx.serialization.Serializable
    @kotlinx.serialization.SerialName("tags")
    data class Tags(val values: List<SharedTag>) : SharedValue

    @kotlinx.serialization.Serializable
    @kotlinx.serialization.SerialName("place")
    data class Place(val value: SharedLocation) : SharedValue

    @kotlinx.serialization.Serializable
    @kotlinx.serialization.SerialName("views")
    data class Views(val values: List<String>) : SharedValue
}
