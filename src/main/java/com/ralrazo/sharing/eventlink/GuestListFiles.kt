package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/** The file kinds a guest list can arrive in. */
@Serializable
enum class GuestListFiles { PDF, SPREADSHEET, BOTH }
