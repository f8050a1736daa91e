package com.ralrazo.models

/** The member whose calendar an event comes from. */
data class EventOwner(
    val memberId: String,
)
