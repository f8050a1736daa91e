/*
 * Exception carrying an overage count, reported as exceeding the monthly invite limit.
 */
package com.ralrazo.sharing.eventlink

/**
 * over stays readable as a field besides appearing in the message.
 */
class InviteLimitException(val over: Int) :
    EventLinkException("This is $over over the monthly invite limit")
