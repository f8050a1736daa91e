package com.ralrazo.sharing.sync

import com.ralrazo.sharing.sync.models.SharedStamp
import com.ralrazo.sharing.sync.models.SharedValue

/** A field's value, possibly null, with its stamp. */
internal data class StampedValue(val value: SharedValue?, val stamp: SharedStamp)
