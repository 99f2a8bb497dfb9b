/*
 * Builds a normalized key from an http or https URL, so URLs that differ only in case, in a
 * default port, in an empty path or in parameter order give the same key. Scheme and host are
 * lowercased, ignored and empty query parameters are dropped, and the rest are sorted.
 */
package com.obnetor.xfdm.core.media.auth

import java.net.URI

@JvmInline
value class SignedMediaUrlKey(val value: String) {
    companion object {
        fun stripSignature(url: String): SignedMediaUrlKey? {
            // Returns null if the URL can't be parsed, its scheme is not http or https, or it has
            // no host.
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            val scheme = uri.scheme ?: return null
            val lowerScheme = scheme.lowercase()
            if (lowerScheme != "http" && lowerScheme != "https") return null
            val rawHost = uri.host ?: return null
            val host = rawHost.lowercase()
            val port = uri.port.takeIf { it != -1 && it != defaultPort(lowerScheme) }
            // Keeps the path percent-encoded; an empty path becomes "/".
            val rawPath = uri.rawPath.orEmpty().ifEmpty { "/" }
            val rawQuery = uri.rawQuery.orEmpty()
            val retained = rawQuery
                .split(*charArrayOf())
                .filter { it.isNotEmpty() && it.substringBefore('=') !in IGNORED_QUERY_KEYS }
                .sorted()
                .joinToString("&")
            return SignedMediaUrlKey(
                buildString {
                    append(lowerScheme)
                    append("://")
                    append(host)
                    if (port != null) append(':').append(port)
                    append(rawPath)
                    if (retained.isNotEmpty()) append('?').append(retained)
                },
            )
        }

        /**
         * Only http and https get here, so any other scheme means http.
         */
        private fun defaultPort(scheme: String): Int = when (scheme) {
            "https" -> 443
            else -> 80
        }

        private val IGNORED_QUERY_KEYS = setOf("", "", "", "")
    }
}
