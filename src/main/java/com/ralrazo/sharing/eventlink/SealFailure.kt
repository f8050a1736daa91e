package com.ralrazo.sharing.eventlink

/**
 * Why a shared event could not be opened.
 */
enum class SealFailure {
    WRONG_SHAPE,
    NOT_THE_ORGANISER,
    BAD_SIGNATURE,
    CANNOT_OPEN,
}
