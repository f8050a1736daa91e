package com.ralrazo.sharing.eventlink

/**
 * Toggles [answer] between "GOING" and "CANT_MAKE_IT" when [date] is one of [dates];
 * otherwise returns [answer] unchanged.
 */
fun answerOn(answer: String, dates: List<String>, date: String): String =
    if (date !in dates) answer
    else if (answer == "GOING") "CANT_MAKE_IT"
    else "GOING"
