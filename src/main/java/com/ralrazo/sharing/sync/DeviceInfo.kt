package com.ralrazo.sharing.sync

import kotlinx.serialization.Serializable

/** A connected device: what the desktop app states of itself, or what a browser's User-Agent gives. */
@Serializable
data class DeviceInfo(
    /** "browser" = a browser / "desktop" = the installed app. */
    val kind: String = KIND_BROWSER,
    /** The app name (kind="desktop") / the browser (kind="browser"), e.g. "Chrome". */
    val browser: String? = null,
    val browserVersion: String? = null,
    /** The operating system, e.g. "Windows", "macOS", "Linux", "ChromeOS". */
    val system: String? = null,
    val openedAt: String? = null,
    val keptLinked: Boolean = false,
    val autoLockMinutes: Int? = null,
    /** The install's own id, which tells one installation apart from another. */
    val installId: String? = null,
) {
    companion object {
        /**
         * These strings are what gets serialized in kind. A record that lacks kind decodes as
         * KIND_BROWSER because that is the constructor default.
         */
        const val KIND_BROWSER = "browser"
        const val KIND_DESKTOP_APP = "desktop"

        /** What the desktop app states of itself, with no User-Agent read. The system is as the app states it. */
        fun ofDesktopApp(
            appName: String,
            appVersion: String?,
            system: String?,
            keptLinked: Boolean,
            autoLockMinutes: Int?,
            installId: String? = null,
        ): DeviceInfo = DeviceInfo(
            kind = KIND_DESKTOP_APP,
            browser = appName,
            browserVersion = appVersion,
            system = system,
            keptLinked = keptLinked,
            autoLockMinutes = autoLockMinutes,
            installId = installId,
        )

        /** One browser as device info: the browser and version are found from the User-Agent and hints.
         *  The system is told by markers in the User-Agent, and "Macintosh" also counts as macOS. */
        fun ofBrowser(
            userAgent: String,
            openedAt: String?,
            keptLinked: Boolean,
            autoLockMinutes: Int?,
            hints: BrowserHints = BrowserHints(),
            installId: String? = null,
        ): DeviceInfo {
            val (browser, browserVersion) = browserOf(userAgent, hints)
            // Order matters: iPhone and iPad user agents also contain "Mac OS X", and Android ones
            // contain "Linux", so the specific checks must come first. A user agent matching none
            // of these leaves system null.
            val system = when {
                "iPad" in userAgent -> "iPadOS"
                "iPhone" in userAgent -> "iOS"
                "Android" in userAgent -> "Android"
                "CrOS" in userAgent -> "ChromeOS"
                "Windows" in userAgent -> "Windows"
                "Mac OS X" in userAgent || "Macintosh" in userAgent -> "macOS"
                "Linux" in userAgent -> "Linux"
                else -> null
            }
            // Only this path sets openedAt; ofDesktopApp always leaves it null.
            return DeviceInfo(
                kind = KIND_BROWSER,
                browser = browser,
                browserVersion = browserVersion,
                system = system,
                openedAt = openedAt,
                keptLinked = keptLinked,
                autoLockMinutes = autoLockMinutes,
                installId = installId,
            )
        }
    }
}
