package com.ralrazo.sharing.eventlink

import com.ralrazo.link.LinkHandler
import com.ralrazo.link.ScannedPayload

/**
 * Handles the E1 and E2 event share link tags.
 */
public object EventLinks : LinkHandler {
  /**
   * Any other tag, or a payload EventShareLink.parse rejects, yields null.
   */
  override val tags: Set<String> = setOf("E1", "E2")
  override fun parse(tag: String, payload: String): ScannedPayload? =
    if (tag in tags) EventShareLink.parse(payload)?.let { ScannedEvent(it) } else null
}
