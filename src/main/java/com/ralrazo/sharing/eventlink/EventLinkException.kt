/*
 * An exception carrying only a message, left open so narrower errors can subclass it.
 */
package com.ralrazo.sharing.eventlink

open class EventLinkException(message: String) : Exception(message)
