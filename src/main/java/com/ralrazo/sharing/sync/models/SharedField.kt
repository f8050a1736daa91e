package com.ralrazo.sharing.sync.models

import kotlinx.serialization.Serializable

/**
 * The closed set of fields that may be written to or read from a shared zone.
 */
@Serializable
enum class SharedField {
    // identity & presentation
    TITLE, SLUG, START_DATE, END_DATE, SPAN_END_DATE,
    TIME, DURATION_MINUTES, ALL_DAY, DSL_RULE,
    COLOUR_LIGHT, COLOUR_DARK, TAGS, LOCATION,
    QUALIFIER, KIND, RECURRENCE_ANCHOR,
    DO_NOT_INTERRUPT, VISIBILITY, OCCURRENCE_LIMIT,
    // input echoes
    START_INPUT_TIME, START_INPUT_TIME_ZONE, START_INPUT_TIME_ZONE_SAID,
    END_INPUT_TIME, END_INPUT_TIME_ZONE, END_INPUT_TIME_ZONE_SAID,
    EXCLUDED_VARIANT_IDS,
    // relations
    PARENT_ID, RELATION,
    // a hidden record keeps only its HIDDEN_SAFE fields; see projectHidden
    HIDDEN,
    FEED_DATES,
    ALERTS,
    TAG_DEFAULTS,
    EVENT_RELATION,
    DECLARED_TIME, DECLARED_DURATION, DECLARED_END,
    INNER_ANCHOR, INNER_ANCHOR_OFFSET_DAYS, INNER_ANCHOR_OFFSET_MINUTES,
    FOLLOWS_BASE_ALERTS,
    DISABLED_DEFAULT_ALERTS,
    APP_DEFAULTS,
    COMPLETED_AT,
    // devices
    DEVICE_INFO, DEVICE_SEEN,
    LOCK_REQUEST,
    ON_CALENDAR_OF, EDITABLE_BY,
    // notes
    NOTE_PATH, NOTE_BODY, NOTE_BASE, NOTE_PRIVATE, NOTE_AUTHOR,
    // invitations
    INVITE_DIGEST,
    INVITE_REQUEST, INVITE_ANSWER,
    // received hand-offs
    RECEIVED_LINK,
    RECEIVED_COPY,
    RECEIVED_ANSWER,
    RECEIVED_HOST,
    RECEIVED_CALENDAR,
    RECEIVED_STRUCK,
    // calendar credentials
    CALENDAR_GRANT,
    CALENDAR_KEYS,
    MEMBER_NAME,
    /**
     * Constants travel by name. A build that lacks a name skips that entry through
     * LenientFieldMapSerializer rather than failing the whole map.
     */
    ;

    /**
     * A new constant stays out of hidden records until it is added to HIDDEN_SAFE. In
     * projectHidden the right side of + wins, so HIDDEN is always true, whatever the input held.
     */
    companion object {
        // The fields a hidden record still carries: its slot and nothing about it.
        val HIDDEN_SAFE = setOf(
            START_DATE, END_DATE, SPAN_END_DATE,
            TIME, DURATION_MINUTES, ALL_DAY, DSL_RULE,
            OCCURRENCE_LIMIT,
            PARENT_ID, RELATION,
            HIDDEN,
            ON_CALENDAR_OF,
        )

        /** Keeps only the [HIDDEN_SAFE] fields and marks the result as hidden. */
        fun projectHidden(fields: Map<SharedField, SharedValue?>): Map<SharedField, SharedValue?> =
            fields.filterKeys { it in HIDDEN_SAFE } + (HIDDEN to SharedValue.Flag(true))
    }
}
