package com.ralrazo.sharing.sync

/**
 * The one place a remote or local change nudges the app to re-read the partner's
 * events: [changed] invokes the single listener registered through [observe].
 */
object PartnerEventsWatch {
    private var listener: (() -> Unit)? = null

    fun observe(onChanged: () -> Unit) {
        // Each call replaces the previous listener.
        listener = onChanged
    }

    fun changed() {
        // This does nothing until observe has been called.
        listener?.invoke()
    }
}
