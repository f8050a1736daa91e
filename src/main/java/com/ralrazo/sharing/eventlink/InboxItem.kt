package com.ralrazo.sharing.eventlink

/** A still-sealed inbox item: its [id] and the [sealed] bytes. */
class InboxItem(val id: String, val sealed: ByteArray)
