/*
 * Names the browser and major version behind a User-Agent and the client's brand hints. Sources
 * are checked from most to least specific: the Brave and Arc flags, then hinted brands, then
 * User-Agent tokens, then the generic Chromium, Chrome and Safari fallbacks. JvmName makes
 * DeviceRecordsKt the JVM class that holds these top-level functions.
 */
@file:JvmName("DeviceRecordsKt")

package com.ralrazo.sharing.sync

// Order matters: several browsers also print a more generic token besides their
// own, so the specific entries are looked for before the generic ones.

// Brand names as reported in the hints, mapped to display names.
private val BRANDS = listOf(
    "Brave" to "Brave",
    "Microsoft Edge" to "Edge",
    "Opera GX" to "Opera GX",
    "Opera" to "Opera",
    "Vivaldi" to "Vivaldi",
    "YaBrowser" to "Yandex",
    "Yandex" to "Yandex",
    "Samsung Internet" to "Samsung Internet",
    "Whale" to "Whale",
    "DuckDuckGo" to "DuckDuckGo",
    "Google Chrome" to "Chrome",
)

// User-Agent tokens, mapped to display names.
private val TOKENS = listOf(
    "EdgA/" to "Edge",
    "EdgiOS/" to "Edge",
    "Edg/" to "Edge",
    "OPX/" to "Opera GX",
    "OPR/" to "Opera",
    "OPT/" to "Opera",
    "OPiOS/" to "Opera",
    "Vivaldi/" to "Vivaldi",
    "YaBrowser/" to "Yandex",
    "SamsungBrowser/" to "Samsung Internet",
    "Whale/" to "Whale",
    "UCBrowser/" to "UC Browser",
    "DuckDuckGo/" to "DuckDuckGo",
    "Ddg/" to "DuckDuckGo",
    "CriOS/" to "Chrome",
    "FxiOS/" to "Firefox",
    "Waterfox/" to "Waterfox",
    "LibreWolf/" to "LibreWolf",
    "Firefox/" to "Firefox",
    "Chromium/" to "Chromium",
)

/**
 * Attribute a User-Agent. Returns `null` name when it cannot be reasonably guessed.
 *
 * Chromium and Chrome both read "Chrome/N"; Chromium is chosen when the client
 * supplied brand hints that match no known brand.
 */
internal fun browserOf(userAgent: String, hints: BrowserHints): Pair<String?, String?> {
    // Chromium version from the hints, else from the User-Agent.
    val hinted = hints.brands.entries.firstOrNull { (brand, _) -> brand == "Chromium" }?.value
    // Worked out once up front because the Brave, Arc, Chromium and Chrome returns all share it;
    // e.g. a hinted "Chromium" to "120" wins over "Chrome/119" in the User-Agent.
    val version = hinted ?: browserVersion(userAgent, "Chrome/")

    // Brave and Arc are detected from the hints before any brand or token.
    if (hints.isBrave) return "Brave" to version
    if (hints.isArc) return "Arc" to version

    // Brand hints win over User-Agent tokens; the first match in list order returns its hinted
    // version.
    BRANDS.forEach { (brand, name) ->
        hints.brands[brand]?.let { return name to it }
    }
    // e.g. "...Chrome/120.0 Safari/537.36 Edg/120.0.2210" with no hints matches no brand and stops
    // at "Edg/", giving "Edge" to "120".
    TOKENS.forEach { (token, name) ->
        if (token in userAgent) return name to browserVersion(userAgent, token)
    }
    // Reached only when the hints named no listed brand, so a hinted Chrome-engine browser that no
    // brand matched is called Chromium, not Chrome.
    if (hints.brands.isNotEmpty() && "Chrome/" in userAgent) return "Chromium" to version
    if ("Chrome/" in userAgent) return "Chrome" to version
    // Chrome User-Agents also contain "Safari/", so this is reached only after Chrome is ruled
    // out.
    if ("Safari/" in userAgent) return "Safari" to browserVersion(userAgent, "Version/")
    // No flag, brand, token or fallback matched, so both the name and the version are null.
    return null to null
}

// The major version number that follows [token] in the User-Agent.
private fun browserVersion(userAgent: String, token: String): String? {
    // The token is escaped to match literally and only leading digits are kept, e.g.
    // "Firefox/121.0" gives "121"; null when none follow.
    val match = Regex("${Regex.escape(token)}(\\d+)").find(userAgent)
    return match?.groupValues?.get(1)
}
