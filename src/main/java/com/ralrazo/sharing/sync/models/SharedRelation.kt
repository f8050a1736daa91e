/*
 * Fifteen serializable constants that label kinds of shared sync records.
 */
package com.ralrazo.sharing.sync.models

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes each constant by its name, so renaming one changes its encoded
 * form.
 */
@Serializable
enum class SharedRelation {
    BASE,
    INNER,
    VARIANT,
    TAG,
    COMPLETION,
    DEVICE,
    DECLINE,
    NOTE,
    SETTINGS,
    INVITES,
    INVITE_REQUEST,
    RECEIVED,
    CALENDAR_GRANT,
    CALENDAR_KEYS,
    MEMBER_NAME,
}
