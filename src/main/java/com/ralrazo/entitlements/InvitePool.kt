package com.ralrazo.entitlements

/** Whose monthly invites a send is counted against. */
enum class InvitePool {
    /** Each person's own invites: what one member sends leaves the others' untouched. */
    Personal,

    /** One allowance shared by every member of the calendar. */
    Shared,
}
