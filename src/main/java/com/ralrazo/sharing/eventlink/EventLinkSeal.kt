package com.ralrazo.sharing.eventlink

import org.layeredencryption.CryptoException
import org.layeredencryption.CryptoProvider
import org.layeredencryption.HybridSignature
import org.layeredencryption.KeyPair
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.toHexString

/**
 * The organiser's side of one-off event sharing.
 *
 * One event, one sealed blob, one rid, one key — everything a recipient needs to read it is named in the
 * link. The rid is public; it tells a fetcher where to look for bytes it cannot read without the secret.
 */
public object EventLinkSeal {

  /**
   * Classical sizes; the hybrid key (1984) and signature (3373) sizes appear inline in seal and
   * open.
   */
  public const val PUBLIC_KEY_SIZE: Int = 32
  public const val SIGNATURE_SIZE: Int = 64
  public const val NONCE_SIZE: Int = 12
  public const val KEY_SIZE: Int = 32

  /** The largest event payload [seal] accepts. */
  public const val MAX_PLAINTEXT_BYTES: Int = 256 * 1024

  private const val RID_LABEL = "calendite/event/v1"

  /**
   * Distinct HKDF info labels give unrelated blob and reply keys from the same secret.
   */
  private const val BLOB_KEY_LABEL = "calendite/event/v1/blob"

  private const val REPLY_KEY_LABEL = "calendite/event/v1/reply"
  /**
   * The trailing slash separates the label from the rid appended to it.
   */
  private const val REPLY_AAD_LABEL = "calendite/event/v1/reply/"

  // Replies sealed under a key derived from the host key rather than the link's secret.
  private const val HOST_KEY_LABEL = "calendite/event/v1/host"
  private const val HOST_AAD_LABEL = "calendite/event/v1/host/"

  private const val GCM_TAG_SIZE = 16

  /**
   * 64 hex characters of SHA-256 over label and secret; sharing it does not hand out the secret.
   */
  public fun rid(provider: CryptoProvider, secret: ByteArray): String =
    provider.sha256(RID_LABEL.encodeToByteArray() + secret).toHexString()

  public fun rid(provider: CryptoProvider, link: EventShareLink): String = rid(provider, link.secret)

  public fun blobKey(provider: CryptoProvider, secret: ByteArray): ByteArray =
    provider.hkdfSha256(secret, salt = null, info = BLOB_KEY_LABEL.encodeToByteArray(), outputLength = KEY_SIZE)

  /**
   * What replies sealed with the link's secret are sealed under.
   */
  public fun replyKey(provider: CryptoProvider, secret: ByteArray): ByteArray =
    provider.hkdfSha256(secret, salt = null, info = REPLY_KEY_LABEL.encodeToByteArray(), outputLength = KEY_SIZE)

  /** Copies of the device's signing key pair, to sign events as their organiser. */
  public fun organiserKey(keys: DeviceKeys): KeyPair =
    KeyPair(keys.identity.signingPublicKey.copyOf(), keys.signingPrivateKey.copyOf())

  /**
   * What host replies are sealed under: derived from the host key alone, not from the link's secret,
   * which is why this is separate from [replyKey].
   */
  public fun hostReplyKey(provider: CryptoProvider, hostKey: ByteArray): ByteArray =
    provider.hkdfSha256(hostKey, salt = null, info = HOST_KEY_LABEL.encodeToByteArray(), outputLength = KEY_SIZE)

  public fun sealHost(
    provider: CryptoProvider,
    hostKey: ByteArray,
    rid: String,
    plaintext: ByteArray,
  ): ByteArray = sealHost(provider, hostKey, rid, plaintext, provider.randomBytes(NONCE_SIZE))

  /**
   * [nonce] supplied for tests only — see [seal].
   */
  internal fun sealHost(
    provider: CryptoProvider,
    hostKey: ByteArray,
    rid: String,
    plaintext: ByteArray,
    nonce: ByteArray,
  ): ByteArray {
    val key = hostReplyKey(provider, hostKey)
    try {
      // The rid in the AAD stops a host reply for one rid opening under another.
      val sealed = provider.aes256GcmSeal(key, nonce, plaintext, (HOST_AAD_LABEL + rid).encodeToByteArray())
      return nonce + sealed
    } finally {
      key.fill(0)
    }
  }

  /** Opens what [sealHost] sealed with the same host key for the same rid. */
  public fun openHost(
    provider: CryptoProvider,
    hostKey: ByteArray,
    rid: String,
    sealed: ByteArray,
  ): ByteArray {
    // Nonce (12) plus GCM tag (16): 28 bytes is an empty message.
    if (sealed.size < NONCE_SIZE + GCM_TAG_SIZE) {
      throw EventLinkSealException(SealFailure.WRONG_SHAPE, "Too short to be a sealed message")
    }
    val key = hostReplyKey(provider, hostKey)
    try {
      return provider.aes256GcmOpen(
        key,
        sealed.copyOfRange(0, NONCE_SIZE),
        sealed.copyOfRange(NONCE_SIZE, sealed.size),
        (HOST_AAD_LABEL + rid).encodeToByteArray(),
      )
    } catch (cause: CryptoException) {
      throw EventLinkSealException(SealFailure.CANNOT_OPEN, "Not sealed to this host key for this rid", cause)
    } finally {
      key.fill(0)
    }
  }

  /**
   * The signature is Ed25519 for a classical link and a HYBRID signature for an E2 link. The magic names
   * the form, so opening the wrong one is [SealFailure.NOT_THE_ORGANISER] rather than a mystery about
   * why it didn't verify.
   */
  private val MAGIC = "CEV1".encodeToByteArray()

  private val MAGIC_V2 = "CEV2".encodeToByteArray()

  /**
   * Magic 4 + version 4 + Ed25519 public key 32 + nonce 12 = 52 bytes, the classical form only.
   */
  private const val HEADER_SIZE = 4 + 4 + PUBLIC_KEY_SIZE + NONCE_SIZE

  /** Header + GCM tag + signature: the smallest thing that could be a valid event. */
  private const val MIN_ENVELOPE = HEADER_SIZE + GCM_TAG_SIZE + SIGNATURE_SIZE

  /**
   * The classical half of the organiser's key: a 32-byte public key is used as it is, otherwise the
   * Ed25519 half is taken out of the hybrid pair.
   */
  private fun classical(organiser: KeyPair): KeyPair =
    if (organiser.publicKey.size == PUBLIC_KEY_SIZE) {
      organiser
    } else {
      KeyPair(
        HybridSignature.classicalPublic(organiser.publicKey),
        organiser.privateKey.copyOfRange(0, 32),
      )
    }

  /**
   * Requires the signing key to be the one the link's fingerprint names. The payload is never parsed —
   * any bytes are accepted.
   */
  public fun seal(
    provider: CryptoProvider,
    link: EventShareLink,
    organiser: KeyPair,
    version: Int,
    plaintext: ByteArray,
  ): ByteArray {
    require(version > 0) { "Version starts at 1" }
    // 256 * 1024 = 262144 bytes.
    require(plaintext.size <= MAX_PLAINTEXT_BYTES) {
      "Event too large to publish: ${plaintext.size} bytes"
    }

    // A classical link signs with the Ed25519 half even when handed a hybrid pair.
    val signer = if (link.isHybrid) organiser else classical(organiser)
    val publicKeySize = if (link.isHybrid) 1984 else PUBLIC_KEY_SIZE
    require(signer.publicKey.size == publicKeySize) {
      if (link.isHybrid) "An E2 link needs the hybrid Ed25519 + ML-DSA-65 key" else "Not an Ed25519 public key"
    }

    // Sealing with a key the link does not name would produce a blob open() rejects as
    // NOT_THE_ORGANISER.
    require(
      EventShareLink.fingerprintOf(provider, signer.publicKey).contentEquals(link.fingerprint),
    ) { "This key is not the one the link's fingerprint names" }

    val secret = link.secret
    val key = blobKey(provider, secret)
    try {
      // Fresh random nonce on each call, so sealing identical bytes twice gives different
      // envelopes.
      val nonce = provider.randomBytes(NONCE_SIZE)
      // The version is part of what is signed AND of the AAD: tampering with it breaks the tag,
      // and tampering with the signature breaks the signature.
      val magic = if (link.isHybrid) MAGIC_V2 else MAGIC
      // Magic (4) + big-endian version (4) + signer's public key; the nonce is added after, so
      // every byte up to the ciphertext is covered by both the AAD and the signature.
      val header = magic + version.toBigEndian() + signer.publicKey
      // Binding the rid means a blob copied to another rid fails the GCM tag even with the right
      // key.
      val aad = rid(provider, secret).encodeToByteArray() + header + nonce
      val sealed = provider.aes256GcmSeal(key, nonce, plaintext, aad)
      val signed = header + nonce + sealed
      val signature = if (link.isHybrid) {
        HybridSignature.sign(provider, signer.privateKey, signed)
      } else {
        provider.ed25519Sign(signer.privateKey, signed)
      }
      return signed + signature
    } finally {
      key.fill(0)
      secret.fill(0)
    }
  }

  internal fun open(provider: CryptoProvider, link: EventShareLink, envelope: ByteArray): OpenedEvent {
    // The classical minimum, 52 + 16 + 64 = 132 bytes, guarantees the magic can be read; a hybrid
    // envelope gets a stricter check below.
    if (envelope.size < MIN_ENVELOPE) throw EventLinkSealException(SealFailure.WRONG_SHAPE, "Too short to be an event")

    val hybrid = when {
      envelope.copyOfRange(0, MAGIC.size).contentEquals(MAGIC) -> false
      envelope.copyOfRange(0, MAGIC.size).contentEquals(MAGIC_V2) -> true
      else -> throw EventLinkSealException(SealFailure.WRONG_SHAPE, "Not a sealed event")
    }
    if (hybrid != link.isHybrid) {
      // The link names the form. A blob sealed differently was sealed by something the link did not claim.
      throw EventLinkSealException(SealFailure.NOT_THE_ORGANISER, "Sealed in a form the link does not name")
    }
    val publicKeySize = if (hybrid) 1984 else PUBLIC_KEY_SIZE
    val signatureSize = if (hybrid) 3373 else SIGNATURE_SIZE
    val headerSize = 4 + 4 + publicKeySize + NONCE_SIZE
    // Hybrid: 4 + 4 + 1984 + 12 = 2004 header bytes, plus 16 and 3373, so at least 5393 bytes.
    if (envelope.size < headerSize + GCM_TAG_SIZE + signatureSize) {
      throw EventLinkSealException(SealFailure.WRONG_SHAPE, "Too short to be an event")
    }

    // Read as a signed Int, so a first byte of 0x80 or more gives a negative version, rejected
    // next.
    val version = readBigEndian(envelope, offset = MAGIC.size)
    if (version <= 0) throw EventLinkSealException(SealFailure.WRONG_SHAPE, "Version must be positive")
    val publicKey = envelope.copyOfRange(8, 8 + publicKeySize)

    // The carried key must be the one the link's fingerprint names.
    if (!EventShareLink.fingerprintOf(provider, publicKey).contentEquals(link.fingerprint)) {
      throw EventLinkSealException(SealFailure.NOT_THE_ORGANISER, "Signed by a key the link does not name")
    }
    // The signature is the trailing signatureSize bytes; everything before it (header, nonce,
    // ciphertext and tag) is what was signed.
    val signatureStart = envelope.size - signatureSize
    val signed = envelope.copyOfRange(0, signatureStart)
    val signature = envelope.copyOfRange(signatureStart, envelope.size)
    val verified = if (hybrid) {
      HybridSignature.verify(provider, publicKey, signed, signature)
    } else {
      provider.ed25519Verify(publicKey, signed, signature)
    }
    // Decryption is only attempted once the signature has passed.
    if (!verified) {
      throw EventLinkSealException(SealFailure.BAD_SIGNATURE, "The signature does not match")
    }

    // The header already ends with the nonce.
    val header = envelope.copyOfRange(0, headerSize)
    val nonce = envelope.copyOfRange(headerSize - NONCE_SIZE, headerSize)
    val sealed = envelope.copyOfRange(headerSize, signatureStart)

    val secret = link.secret
    val key = blobKey(provider, secret)
    return try {
      // Here header runs through the nonce, so rid + header is the same byte string seal built as
      // rid + header + nonce.
      val aad = rid(provider, secret).encodeToByteArray() + header
      val opened = try {
        provider.aes256GcmOpen(key, nonce, sealed, aad)
      } catch (cause: CryptoException) {
        // The key was derived from the link's secret, so this is the link failing to open the event.
        throw EventLinkSealException(
          SealFailure.CANNOT_OPEN,
          "The link does not open this event",
          cause,
        )
      }
      OpenedEvent(version, publicKey, opened)
    } finally {
      key.fill(0)
      secret.fill(0)
    }
  }

  /**
   * The version without the secret. Does NOT verify the signature.
   */
  public fun versionOf(envelope: ByteArray): Int? {
    // Same classical 132-byte floor and magic check as open, but the form is not matched against
    // any link.
    if (envelope.size < MIN_ENVELOPE) return null
    val magic = envelope.copyOfRange(0, MAGIC.size)
    if (!magic.contentEquals(MAGIC) && !magic.contentEquals(MAGIC_V2)) return null
    // Non-positive versions come back as null, matching what open rejects.
    return readBigEndian(envelope, MAGIC.size).takeIf { it > 0 }
  }

  public fun sealReply(
    provider: CryptoProvider,
    link: EventShareLink,
    plaintext: ByteArray,
  ): ByteArray {
    val secret = link.secret
    val key = replyKey(provider, secret)
    return try {
      val nonce = provider.randomBytes(NONCE_SIZE)
      nonce + provider.aes256GcmSeal(key, nonce, plaintext, replyAad(provider, secret))
    } finally {
      key.fill(0)
      secret.fill(0)
    }
  }

  public fun openReply(
    provider: CryptoProvider,
    link: EventShareLink,
    sealed: ByteArray,
  ): ByteArray {
    // Same 28-byte floor as openHost: nonce plus tag.
    if (sealed.size < NONCE_SIZE + GCM_TAG_SIZE) {
      throw EventLinkSealException(SealFailure.WRONG_SHAPE, "Too short to be a reply")
    }
    val secret = link.secret
    val key = replyKey(provider, secret)
    try {
      return provider.aes256GcmOpen(
        key,
        sealed.copyOfRange(0, NONCE_SIZE),
        sealed.copyOfRange(NONCE_SIZE, sealed.size),
        replyAad(provider, secret),
      )
    } catch (cause: CryptoException) {
      throw EventLinkSealException(SealFailure.CANNOT_OPEN, "Not a reply to this link", cause)
    } finally {
      key.fill(0)
      secret.fill(0)
    }
  }

  /**
   * Label followed by the rid's hex, e.g. "calendite/event/v1/reply/" + 64 hex characters.
   */
  private fun replyAad(provider: CryptoProvider, secret: ByteArray): ByteArray =
    (REPLY_AAD_LABEL + rid(provider, secret)).encodeToByteArray()

  /**
   * For example 258 becomes 00 00 01 02.
   */
  private fun Int.toBigEndian(): ByteArray = byteArrayOf(
    (this ushr 24).toByte(),
    (this ushr 16).toByte(),
    (this ushr 8).toByte(),
    this.toByte(),
  )

  private fun readBigEndian(bytes: ByteArray, offset: Int): Int =
    ((bytes[offset].toInt() and 0xFF) shl 24) or
      ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
      ((bytes[offset + 2].toInt() and 0xFF) shl 8) or
      (bytes[offset + 3].toInt() and 0xFF)
}
