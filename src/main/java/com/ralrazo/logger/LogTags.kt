package com.ralrazo.logger

/**
 * The category a log line belongs to, printed beside its level so a reader
 * can pick out one part of the program.
 */
enum class LogTags {
    /** Shared calendars: sync, membership, stores. */
    CALENDAR_SHARING,

    /** Linking and unlocking the web client, and the relay channels it uses. */
    WEB_CLIENT,

    /** The relay mailbox. */
    RELAY_MAILBOX,

    /** Event share links. */
    EVENT_LINK,
}
