package com.ralrazo.sharing.relay

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger

/**
 * Mailbox diagnostics on the central [Logger], under [LogTags.RELAY_MAILBOX].
 */
internal object MailboxLog {

    val TAG: LogTags = LogTags.RELAY_MAILBOX

    /**
     * filterTag goes to the logger's filterTag argument; the category stays TAG.
     */
    fun d(message: String, filterTag: String? = null, data: Any? = null) =
        Logger.debug(TAG, message, filterTag = filterTag, data = data)

    fun w(message: String, filterTag: String? = null, data: Any? = null) =
        Logger.warning(TAG, message, filterTag = filterTag, data = data)

    /**
     * The throwable is passed as the cause, and errors take no data payload.
     */
    fun e(message: String, error: Throwable? = null, filterTag: String? = null) =
        Logger.error(TAG, message, filterTag = filterTag, cause = error)
}
