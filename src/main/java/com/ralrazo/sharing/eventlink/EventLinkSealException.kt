package com.ralrazo.sharing.eventlink

/**
 * Why sealing or opening an event link was refused; [failure] names the kind.
 */
public class EventLinkSealException(public val failure: SealFailure, message: String, cause: Throwable? = null) :
  Exception(message, cause)
