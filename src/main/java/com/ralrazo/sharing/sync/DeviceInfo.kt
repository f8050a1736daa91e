package com.ralrazo.sharing.sync

import kotlinx.serialization.Serializable

/** 접속 기기 정보 — 데스크톱 앱은 자기 자신이 밝힌 값, 브라우저는 User-Agent에서 파생한 값. */
@Serializable
data class DeviceInfo(
    /** "browser"=브라우저 / "desktop"=설치 앱. */
    val kind: String = KIND_BROWSER,
    /** 앱 이름(kind="desktop") / 브라우저(kind="browser") — 예: "Chrome". */
    val browser: String? = null,
    val browserVersion: String? = null,
    /** 운영체제 — 예: "Windows", "macOS", "Linux", "ChromeOS". */
    val system: String? = null,
    val openedAt: String? = null,
    val keptLinked: Boolean = false,
    val autoLockMinutes: Int? = null,
    /** 설치 고유번호 — 같은 설치를 구분한다. */
    val installId: String? = null,
) {
    companion object {
        /**
         * These strings are what gets serialized in kind. A record that lacks kind decodes as
         * KIND_BROWSER because that is the constructor default.
         */
        const val KIND_BROWSER = "browser"
        const val KIND_DESKTOP_APP = "desktop"

        /** 데스크톱 앱 자신이 밝힌 값 — UA를 파생하지 않는다. 운영체제는 앱이 밝힌 그대로. */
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

        /** 브라우저 한 벌을 기기 정보로 — 브라우저와 버전은 UA와 hints로 찾아낸다.
         *  운영체제는 UA 안의 표시로 정하며, "Macintosh"도 macOS로 본다. */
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
