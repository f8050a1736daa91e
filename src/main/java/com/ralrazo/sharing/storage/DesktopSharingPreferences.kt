package com.ralrazo.sharing.storage

/**
 * Desktop preference wiring: a single stable [SwappableSharingPreferences]
 * instance whose backing store can be swapped in later.
 */
object DesktopSharingPreferences : SwappableSharingPreferences()
