package com.obnetor.xfdm.core.media.auth

import java.net.URI

object SignedUrlUtils {
    /** Returns the positive number after '=' in the first matching query parameter, or `null` if missing/invalid. */
    fun parseExpiry(url: String): Long? {
        val query = runCatching { URI(url).rawQuery }.getOrNull().orEmpty()
        val expiry = query
            .split(*charArrayOf())
            .firstOrNull { it.startsWith("") }
            ?.substringAfter('=')
            ?.toLongOrNull()
            ?.takeIf { it > 0 }
        return expiry
    }

    /**
     * Removes the `sign` parameter, one further parameter and empty parameters from the
     * query string, keeping any fragment.
     * If there is no query string, returns the URL unchanged.
     */
    fun stripSignature(url: String): String {
        val queryIndex = url.indexOf('?')
        if (queryIndex < 0) return url
        val fragmentIndex = url.indexOf('#', startIndex = queryIndex).takeIf { it >= 0 } ?: url.length
        val query = url.substring(queryIndex + 1, fragmentIndex)
        val kept = query
            .split(*charArrayOf())
            .filter { it.isNotEmpty() }
            .filter { it.substringBefore('=') != "sign" }
            .filter { it.substringBefore('=') != "" }
        return buildString {
            append(url, 0, queryIndex)
            if (kept.isNotEmpty()) append('?').append(kept.joinToString("&"))
            append(url, fragmentIndex, url.length)
        }
    }
}
