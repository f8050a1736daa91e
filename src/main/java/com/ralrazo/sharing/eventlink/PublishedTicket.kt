/*
 * Holds a ticket's payload string plus its symbology, optional reference and hint, and extra
 * fields, for serialization.
 */
package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing symbology becomes "QR" and missing fields an empty list.
 */
@Serializable
data class PublishedTicket(
    val payload: String,
    val symbology: String = "QR",
    val reference: String? = null,
    val hint: String? = null,
    val fields: List<PublishedField> = emptyList()
)
