package com.ralrazo.sharing.lan

/** Thrown when the pairing handshake doesn't complete in time. */
public class PairingTimeoutException(message: String) : Exception(message)
