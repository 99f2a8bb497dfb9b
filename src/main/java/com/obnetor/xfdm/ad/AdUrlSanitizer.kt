package com.obnetor.xfdm.ad

import java.net.URI

/** Returns the trimmed URL if it is a well-formed https URL with a host and no user info, else null. */
fun sanitizeAdUrl(url: String): String? {
    val trimmedUrl = url.trim()
    if (trimmedUrl.isEmpty()) {
        return null
    }
    // Malformed input makes URI throw, and that becomes null.
    val uri = runCatching { URI(trimmedUrl) }.getOrNull() ?: return null
    if (!uri.scheme.equals("https", ignoreCase = true)) {
        return null
    }
    return if (uri.host.isNullOrBlank() || uri.userInfo != null) {
        null
    } else {
        trimmedUrl
    }
}
