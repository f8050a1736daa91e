package com.ralrazo.sharing.sync

/** A precondition the sync engine was asked to act under did not hold. */
class SyncException(message: String) : Exception(message)
