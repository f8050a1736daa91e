package com.ralrazo.sharing.sync

import kotlinx.serialization.Serializable

/** Ответ на инвайт. */
@Serializable
data class InviteAnswer(
    val done: Boolean,
    /** Текст ошибки; null, если его нет. */
    val problem: String? = null,
    val at: Long,
)
