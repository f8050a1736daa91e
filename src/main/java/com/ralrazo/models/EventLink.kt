package com.ralrazo.models

/** A link kept with a series or a tag's defaults. */
data class EventLink(
    val id: String,
    val url: String,
    val kind: LinkKind,
    val title: String,
)
