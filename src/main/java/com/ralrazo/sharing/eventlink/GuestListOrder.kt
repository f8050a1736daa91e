package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/** How the guest list is ordered. */
@Serializable
enum class GuestListOrder { NAME, CODE, TABLE }
