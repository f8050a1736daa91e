package com.ralrazo.sharing.eventlink

/**
 * An opened event revision.
 *
 * @param version the revision's version
 * @param organiserPublicKey the organiser's public key
 * @param plaintext the event content
 */
internal class OpenedEvent(
  val version: Int,
  val organiserPublicKey: ByteArray,
  val plaintext: ByteArray
)
