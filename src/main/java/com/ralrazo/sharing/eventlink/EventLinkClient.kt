package com.ralrazo.sharing.eventlink

/** Everything an invite link needs from the client. */
interface EventLinkClient {
    /** Publishes the host's envelope, returning the link outcome. */
    suspend fun publish(rid: String, envelope: ByteArray, version: Int, expiresAt: Long): PublishOutcome

    /** Pulls the envelope, or null when there is none. */
    suspend fun fetch(rid: String): ByteArray?

    /** Withdraws the invite link. */
    suspend fun withdraw(rid: String)

    /** Stores a sealed reply for the host to pull. */
    suspend fun postReply(rid: String, sealed: ByteArray)

    /** Pulls the pending replies. */
    suspend fun drainReplies(rid: String): List<InboxItem>

    /** Acknowledges the replies up to this id. */
    suspend fun acknowledgeReplies(rid: String, upTo: String)
}
