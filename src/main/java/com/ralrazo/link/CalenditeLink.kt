package com.ralrazo.link

/**
 * The program's web links: one base address, with what the link carries in
 * the fragment, so it never reaches a server.
 */
object CalenditeLink {
    /** Where every link points. */
    private const val BASE_URL = "https://link.sharehub.example/"

    /** The link for [tag] carrying [payload]: `BASE_URL#<tag>.<payload>`. */
    fun urlFor(tag: String, payload: String): String = "$BASE_URL#$tag.$payload"
}
