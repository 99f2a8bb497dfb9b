/*
 * Decides whether a Content-Type value names a JSON media type, ignoring parameters and letter
 * case.
 */
package com.obnetor.xfdm.core.media.auth

import java.util.Locale

/**
 * Example: "Application/Problem+JSON; charset=utf-8" reduces to "application/problem+json" and
 * matches the +json rule, while "text/json" does not match.
 */
internal fun isJsonContentType(contentType: String): Boolean {
    val mediaType = contentType.substringBefore(';').trim().lowercase(Locale.ROOT)
    return mediaType == "application/json" ||
        mediaType.startsWith("application/") && mediaType.endsWith("+json")
}
