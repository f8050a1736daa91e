package com.ralrazo.sharing.sync

import org.layeredencryption.Cascade
import org.layeredencryption.CryptoProvider

/**
 * The marker naming the installation a device belongs to, and the prefix
 * developer builds are given. The marker is sealed for a link with a key
 * derived from the calendar's master key.
 */
object InstallIds {
    /** The name of the installation marker. */
    const val LINK_NAME = "install-id"

    /** The prefix developer builds are given. */
    const val DEVELOPER_PREFIX = "dev."

    /**
     * Changing this label changes the derived key, so existing markers would no longer open.
     */
    private const val LINK_LABEL = "calendite/install-id/v1/link"
    private const val KEY_SIZE = 32

    /** True when the id carries the developer prefix. */
    fun isDeveloperBuild(installId: String?): Boolean =
        installId?.startsWith(DEVELOPER_PREFIX) == true

    /**
     * The prefix for an instance string, empty outside developer builds.
     *
     * The instance is lowercased, anything but a-z and 0-9 becomes '-',
     * leading and trailing dashes are trimmed, and an empty result falls
     * back to "main".
     */
    fun prefix(developerBuild: Boolean, instance: String?): String {
        if (!developerBuild) return ""
        // For example, "Team Blue!" becomes "dev.team-blue.", and null or "!!" becomes
        // "dev.main.". Runs of dashes are kept as they are.
        val instancePart = (instance ?: "")
            .lowercase()
            .map { if (it in 'a'..'z' || it in '0'..'9') it else '-' }
            .joinToString("")
            .trim('-')
            .ifEmpty { "main" }
        return "$DEVELOPER_PREFIX$instancePart."
    }

    /**
     * The rendezvous is bound into the AAD, so a blob only opens with the same master key and
     * rendezvous it was sealed with.
     */
    fun sealForLink(
        provider: CryptoProvider,
        masterKey: ByteArray,
        rendezvous: String,
        installId: String,
    ): ByteArray = Cascade.seal(
        provider = provider,
        key = linkKey(provider, masterKey),
        payload = installId.encodeToByteArray(),
        aad = linkAad(rendezvous),
    )

    /**
     * The opened bytes are decoded as UTF-8, matching encodeToByteArray in sealForLink.
     */
    fun openFromLink(
        provider: CryptoProvider,
        masterKey: ByteArray,
        rendezvous: String,
        blob: ByteArray,
    ): String = Cascade.open(
        provider = provider,
        key = linkKey(provider, masterKey),
        blob = blob,
        aad = linkAad(rendezvous),
    ).decodeToString()

    /** Derives the link key from the master key, bound to the link label. */
    private fun linkKey(provider: CryptoProvider, masterKey: ByteArray): ByteArray =
        provider.hkdfSha256(
            inputKeyMaterial = masterKey,
            salt = null,
            info = LINK_LABEL.encodeToByteArray(),
            outputLength = KEY_SIZE,
        )

    /**
     * For example, a rendezvous "r1" gives the AAD "r1/install-id".
     */
    private fun linkAad(rendezvous: String): ByteArray =
        "$rendezvous/${LINK_NAME}".encodeToByteArray()
}
