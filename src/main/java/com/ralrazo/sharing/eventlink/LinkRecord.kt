package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * The persisted state of one shared event.
 *
 * `secret` and `fingerprint` are the encoded fields that recreate the [link].
 *
 * [version] is the published revision (0 while unpublished) and [contentVersion] the content's own
 * counter. `lastPublished` is the event behind the currently published revision, `replies` the
 * collected replies and `lastAcknowledged` the newest acknowledgement.
 */
@Serializable
data class LinkRecord(
  val secret: String,
  val fingerprint: String,
  val rid: String,
  val version: Int = 0,
  val contentVersion: Int = 0,
  val expiresAt: Long = 0L,
  val publishedAt: Long = 0L,
  val lastPublished: PublishedEvent? = null,
  val replies: List<CollectedReply> = emptyList(),
  /** The shareable web link, when kept for showing again. */
  val url: String? = null,
  /** A short code standing for the link, when kept. */
  val code: String? = null,
  val lastAcknowledged: String? = null
) {
  /** The link this record is published under. */
  fun link(): EventShareLink = EventShareLink(
    EventShareLink.decodeField(secret),
    EventShareLink.decodeField(fingerprint)
  )

  /** True once at least one revision has been published. */
  val isPublished: Boolean get() = version > 0
}
