package com.ralrazo.models

import kotlinx.datetime.LocalTime

/** The start time of [series], as [time] gives it. */
fun getTime(series: EventSeries): LocalTime = series.time
