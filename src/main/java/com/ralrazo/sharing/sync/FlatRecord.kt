package com.ralrazo.sharing.sync

import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue

/** A shared series as flat field values. */
class FlatRecord(
    val seriesId: String,
    val fields: Map<SharedField, SharedValue?>,
)
