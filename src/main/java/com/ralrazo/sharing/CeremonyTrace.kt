package com.ralrazo.sharing

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.logger.causeChain
import kotlin.time.TimeSource

/**
 * A trace that lets a multi-step ceremony say, at the end, WHERE it
 * failed, WHAT it last did, and how LONG it took.
 *
 * Each step records its name as the current stage, so a failure or an
 * early exit can be reported together with the step it happened in.
 */
class CeremonyTrace(
    /** What is being attempted, spelled plainly, for the developer report. */
    private val what: String,
) {
    /**
     * The monotonic mark ignores wall-clock changes. It is taken at construction, so elapsed time
     * counts from creating the trace rather than from the first step.
     */
    private val started = TimeSource.Monotonic.markNow()

    /** The step the ceremony is currently in, for anyone who asks. */
    var stage: String = "starting"
        /**
         * Only step() moves the stage, so every report names the last step entered.
         */
        private set

    /** How long things have taken, at this moment, spelled plainly. */
    val elapsed: String get() = "${started.elapsedNow().inWholeMilliseconds} ms"

    /** Runs one step, printing where it is. */
    suspend fun <T> step(name: String, block: suspend () -> T): T {
        // The stage is set before the block runs, so a throw from the block is reported against
        // this step. It is never cleared afterwards.
        stage = name
        SharingLog.d("$what: $name")
        // Exceptions from the block pass through unchanged. Reporting them through failed() is
        // left to the caller.
        return block()
    }

    /** Prints one observation about the ceremony. */
    fun note(message: String) = SharingLog.d("$what: $message")

    /** Stops the trace at the point the ceremony completed. */
    fun succeeded() = SharingLog.d("$what: complete")

    /**
     * The ceremony gave up without throwing: it ended on a return value
     * rather than an exception, so [failed] never sees it. Say where, and
     * what.
     */
    fun gaveUp(why: String) =
        Logger.warning(LogTags.WEB_CLIENT, "$what: $why (while $stage, after $elapsed)")

    /**
     * The ceremony did NOT complete. Says where it died and after how long.
     */
    fun failed(cause: Throwable?) =
        Logger.error(
            LogTags.WEB_CLIENT,
            "$what: FAILED while $stage, after $elapsed. Cause: ${causeChain(cause)}",
            null,
            cause,
        )

    /**
     * The ceremony ended by showing the user a message in place of the
     * outcome. Logs the shown text beside the cause it was standing in for.
     */
    fun told(shown: String, cause: Throwable?) =
        Logger.error(
            LogTags.WEB_CLIENT,
            "$what: the screen now says \"$shown\". What actually happened: " +
                "${causeChain(cause)} (while $stage, after $elapsed)",
        )

    /**
     * Cancellation is not failure: it is the screen leaving. Kept to one
     * debug line so the trace records the fact.
     */
    fun cancelled() =
        SharingLog.d("$what: stopped while $stage (the screen was left)")
}
