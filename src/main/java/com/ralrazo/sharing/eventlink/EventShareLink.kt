package com.ralrazo.sharing.eventlink

import com.ralrazo.link.CalenditeLink
import com.ralrazo.sharing.SharingConfiguration
import kotlin.io.encoding.Base64
import org.layeredencryption.CryptoProvider

/**
 * A share link for a single event, made of a secret and a fingerprint of the organiser's public key.
 *
 * Two tags, told apart by how long the fingerprint is:
 * - **E1** — a 16-byte (truncated) SHA-256 fingerprint of a 32-byte organiser public key.
 * - **E2** — a 32-byte SHA-256 fingerprint of a 1984-byte hybrid organiser public key.
 *
 * An optional fourth segment carries a 32-byte host key.
 *
 * `E1.<secret>.<fingerprint>[.<hostkey>]`
 *
 * @property secret the 16-byte secret.
 * @property fingerprint the 16- or 32-byte SHA-256 fingerprint of the organiser's public key. The tag
 * records which.
 * @property hostKey the 32-byte host key, or `null` for a link without the fourth segment.
 */
class EventShareLink(
	secret: ByteArray,
	fingerprint: ByteArray,
	hostKey: ByteArray? = null,
) {
	/**
	 * Copies are taken before validation, so later changes to the caller's arrays cannot alter a
	 * link that already passed the size checks.
	 */
	private val _secret = secret.copyOf()
	private val _fingerprint = fingerprint.copyOf()
	private val _hostKey = hostKey?.copyOf()

	init {
		require(_secret.size == SECRET_SIZE) { "Event link secret must be 16 bytes" }
		require(_fingerprint.size == FINGERPRINT_SIZE || _fingerprint.size == FINGERPRINT_SIZE_V2) {
			"Event link fingerprint must be $FINGERPRINT_SIZE or $FINGERPRINT_SIZE_V2 bytes"
		}
		require(_hostKey == null || _hostKey.size == HOST_KEY_SIZE) { "A host key must be $HOST_KEY_SIZE bytes" }
	}

	/** The link secret. */
	val secret: ByteArray get() = _secret.copyOf()

	/** The 16- or 32-byte fingerprint of the organiser's public key. */
	val fingerprint: ByteArray get() = _fingerprint.copyOf()

	/** The link-type tag (`E1` or `E2`), derived from the fingerprint length. */
	val tag: String get() = if (_fingerprint.size == FINGERPRINT_SIZE_V2) TAG_V2 else TAG

	/** Whether the organiser has a hybrid public key, i.e. the fingerprint is 32 bytes. */
	val isHybrid: Boolean get() = _fingerprint.size == FINGERPRINT_SIZE_V2

	/** The host key, or `null` if this link has none. */
	val hostKey: ByteArray? get() = _hostKey?.copyOf()

	/** An equivalent link carrying [key] as its host key. */
	fun withHostKey(key: ByteArray): EventShareLink = EventShareLink(_secret, _fingerprint, key)

	private fun payload(): String {
		val core = b64(_secret) + "." + b64(_fingerprint)
		return _hostKey?.let { core + "." + b64(it) } ?: core
	}

	/** `<tag>.<secret>.<fingerprint>[.<hostkey>]`. */
	fun fragment(): String = "$tag." + payload()

	/** The shareable web link, pinned to the configured event-link relay if there is one. */
	fun url(): String = withRelay(CalenditeLink.urlFor(tag, payload()), SharingConfiguration.eventLinkRelay())

	override fun equals(other: Any?): Boolean =
		other is EventShareLink && _secret.contentEquals(other._secret) &&
			_fingerprint.contentEquals(other._fingerprint) &&
			(_hostKey?.contentEquals(other._hostKey ?: return false) ?: (other._hostKey == null))

	override fun hashCode(): Int {
		var result = _secret.contentHashCode()
		result = 31 * result + _fingerprint.contentHashCode()
		result = 31 * result + (_hostKey?.contentHashCode() ?: 0)
		return result
	}

	/**
	 * Only the fingerprint is shown, so the secret and host key stay out of logs and debug output.
	 */
	override fun toString(): String =
		"EventShareLink(fp=" + b64(_fingerprint) + ")"

	companion object {
		const val TAG = "E1"
		const val TAG_V2 = "E2"

		const val SECRET_SIZE = 16
		const val FINGERPRINT_SIZE = 16
		const val FINGERPRINT_SIZE_V2 = 32
		const val HOST_KEY_SIZE = 32

		/**
		 * Returns [url] with [relay] inserted as a percent-encoded `?relay=` query param before the
		 * fragment, or [url] unchanged when [relay] is unset, blank or the default relay, or [url] has
		 * no fragment.
		 */
		fun withRelay(url: String, relay: String?): String {
			// Trailing slashes are dropped first, so the default relay written with a trailing
			// slash is still left out of the link.
			val trimmed = relay?.trimEnd('/')?.takeIf { it.isNotBlank() && it != "https://relay.sharehub.example" }
				?: return url
			val hash = url.indexOf('#')
			if (hash < 0) return url
			// `%` is escaped first so the escapes added by the later replacements are not encoded
			// twice.
			val encoded = trimmed.replace("%", "%25").replace(":", "%3A").replace("/", "%2F")
				.replace("?", "%3F").replace("&", "%26").replace("#", "%23")
			// The query goes before `#`; anything after it would be read as part of the fragment.
			return url.substring(0, hash) + "?relay=" + encoded + url.substring(hash)
		}

		/** Creates a link for an organiser with a random secret. */
		fun create(provider: CryptoProvider, organiserPublicKey: ByteArray): EventShareLink {
			val secret = provider.randomBytes(SECRET_SIZE)
			return EventShareLink(
				secret = secret,
				fingerprint = fingerprintOf(provider, organiserPublicKey),
			)
		}

		/** Computes the link fingerprint of an organiser public key: 32-byte keys give E1, 1984-byte keys E2. */
		fun fingerprintOf(provider: CryptoProvider, organiserPublicKey: ByteArray): ByteArray = when (organiserPublicKey.size) {
			// E1 keeps only the first 16 of the 32 digest bytes.
			32 -> provider.sha256(organiserPublicKey).copyOfRange(0, FINGERPRINT_SIZE)
			1984 -> provider.sha256(organiserPublicKey)
			else -> throw IllegalArgumentException("Not an organiser public key")
		}

		/** Parses an `E1` / `E2` fragment, or `null` if it is not a valid event-link fragment. */
		fun parse(fragment: String): EventShareLink? {
			// A `#`, `/`, `:` or whitespace means a pasted URL or text, not a bare fragment.
			if (fragment.any { it == '#' || it == '/' || it == ':' || it.isWhitespace() }) return null
			val parts = fragment.split('.')
			// Tag, secret, fingerprint, and an optional host key.
			if (parts.size !in 3..4) return null
			val (tag, payloadParts) = when (parts[0]) {
				TAG -> TAG to parts.drop(1)
				TAG_V2 -> TAG_V2 to parts.drop(1)
				else -> return null
			}
			// The tag fixes the expected fingerprint length, so an E1 tag with a 32-byte
			// fingerprint is rejected and the derived tag matches the parsed one.
			val fingerprintSize = if (tag == TAG_V2) FINGERPRINT_SIZE_V2 else FINGERPRINT_SIZE
			val secret = decode(payloadParts[0], SECRET_SIZE) ?: return null
			val fingerprint = decode(payloadParts[1], fingerprintSize) ?: return null
			// Three payload parts after the tag mean a host key is present.
			val hostKey = if (payloadParts.size == 3) {
				decode(payloadParts[2], HOST_KEY_SIZE) ?: return null
			} else {
				null
			}
			return EventShareLink(secret, fingerprint, hostKey)
		}

		/**
		 * Encodes [bytes] as URL-safe unpadded base64, whose alphabet has no `.`, so the separators
		 * stay unambiguous.
		 */
		fun encodeField(bytes: ByteArray): String = b64(bytes)

		/** Reverses [encodeField]. */
		fun decodeField(text: String): ByteArray =
			runCatching { B64.decode(text) }.getOrNull() ?: throw IllegalArgumentException("Not a stored link field")

		private fun b64(bytes: ByteArray): String = B64.encode(bytes)

		private fun decode(text: String, expectedSize: Int): ByteArray? {
			if (text.isEmpty()) return null
			val bytes = try {
				B64.decode(text)
			} catch (_: Throwable) {
				return null
			}
			return bytes.takeIf { it.size == expectedSize }
		}

		/**
		 * Unpadded, 16 bytes encode to 22 characters and 32 bytes to 43.
		 */
		private val B64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)
	}
}
