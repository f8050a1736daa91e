/*
 * The icon choices a ScanOutcome names for its preview and consequence.
 */
package com.ralrazo.link

/** The icons a scan preview can show. */
enum class ScanIcon {
    PERSON_ADD,
    COMPUTER,
    INFO,
    MAIL,
    SCHEDULE,
}
