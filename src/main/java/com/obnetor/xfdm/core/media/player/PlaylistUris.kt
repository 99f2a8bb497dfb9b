/*
 * Decides whether a request URI matches an inlined playlist URI.
 */
package com.obnetor.xfdm.core.media.player

import android.net.Uri

fun isSameSource(
    request: Uri,
    inlined: Uri,
): Boolean {
    if (request == inlined) return true
    if (request.toString() == inlined.toString()) return true
    // Beyond exact matches, scheme (case-insensitive), authority and path must agree, both path
    // query values must be equal and non-blank, and the request mode must be playlist.
    if (!request.scheme.equals(inlined.scheme, ignoreCase = true)) return false
    if (request.authority != inlined.authority) return false
    if (request.path != inlined.path) return false
    val requestPath = request.getQueryParameter("path")
    val inlinePath = inlined.getQueryParameter("path")
    return !requestPath.isNullOrBlank() &&
        !inlinePath.isNullOrBlank() &&
        requestPath == inlinePath &&
        request.getQueryParameter("mode") == "playlist"
}
