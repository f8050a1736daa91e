package com.ralrazo.sharing

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger

/**
 * The one place sharing-layer code writes to the Logger.
 *
 * A thin wrapper that pins TAG so call sites read `SharingLog.d("...")`
 * instead of repeating `Logger.xxx(LogTags.CALENDAR_SHARING, ...)`. Event
 * ids on warning calls CAN be supplied (pass `eventId = ...`) to tag
 * breadcrumbs with the event they pertain to, but are not required.
 */
object SharingLog {
    val TAG = LogTags.CALENDAR_SHARING

    // The directional `data` values used by callers: `"out"` for outgoing
    // traffic, `"in"` for incoming.
    const val OUT = "out"
    const val IN = "in"

    fun d(
        message: String,
        filterTag: String? = null,
        data: Any? = null,
    ) {
        Logger.debug(TAG, message, filterTag = filterTag, data = data)
    }

    fun w(
        message: String,
        filterTag: String? = null,
        data: Any? = null,
        eventId: String? = null,
    ) {
        // Only warnings carry an event id.
        Logger.warning(TAG, message, filterTag = filterTag, data = data, eventId = eventId)
    }

    /**
     * Arguments are passed by position, with filterTag before error, matching the calls in
     * CeremonyTrace.
     */
    fun e(
        message: String,
        error: Throwable? = null,
        filterTag: String? = null,
        data: Any? = null,
    ) = Logger.error(TAG, message, filterTag, error, data)

    // The catch-wrapper for sharing entry points: log the failure at the
    // boundary, then rethrow it unchanged for the caller to handle.
    inline fun <T> logging(what: String, block: () -> T): T = try {
        // Because the function is inline, the block may call suspend functions when the caller
        // itself is suspending.
        block()
    } catch (t: Throwable) {
        // Every Throwable is caught, cancellation included, so each one gets this error line
        // before it propagates.
        e("$what failed", t)
        throw t
    }
}
