// Stand-in for the org.layeredencryption crypto library: the messages of the live pairing
// handshake (an X-Wing exchange confirmed by a short authentication string) and its exception.
package org.layeredencryption.pairing

import org.layeredencryption.identity.DeviceIdentity

/** Message 1: the inviter's one-time X-Wing key, identity and SAS commitment. */
class InviterHello(
    val xWingPublicKey: ByteArray,
    val inviterDeviceIdentity: DeviceIdentity,
    val sasCommitment: ByteArray,
)

/** Message 2: the joiner's KEM ciphertext, identity and MAC. */
class JoinerResponse(
    val kemCiphertext: ByteArray,
    val joinerDeviceIdentity: DeviceIdentity,
    val joinerMac: ByteArray,
)

/** Message 3: the inviter's MAC and the nonce that opens its SAS commitment. */
class InviterConfirm(
    val inviterMac: ByteArray,
    val sasNonce: ByteArray,
)

/** Message 5: the membership log the joiner is admitted in. */
class InviterComplete(
    val membershipLog: ByteArray,
)

/** A pairing message that does not fit the handshake. */
class PairingException(message: String) : Exception(message)
