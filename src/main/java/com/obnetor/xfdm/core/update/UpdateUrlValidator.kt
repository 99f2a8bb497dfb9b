/*
 * Accepts an update URL only when it parses as a URI on an allowed origin, with a plain,
 * already-normalized release path ending in .apk, and returns the parsed URI. Every rejection
 * throws the same INVALID_URL exception.
 */
package com.obnetor.xfdm.core.update

import java.net.URI
import java.util.Locale

private val RELEASE_PATH_PATTERN = Regex("^/android/releases/[A-Za-z0-9._/-]+\\.apk$")

class UpdateUrlValidator(
    allowedHosts: Set<String> = "updates.example,mirror.example".split(",").toSet(),
) {
    // Hosts are lowercased once, so the host comparison below ignores case.
    private val allowedHosts = allowedHosts
        .map { it.lowercase(Locale.US) }
        .toSet()

    fun validateUrl(rawUrl: String): URI {
        val url = runCatching { URI(rawUrl) }
            .getOrElse { throw invalidUrlException() }
        val rawPath = url.rawPath.orEmpty()
        val normalizedPath = url.normalize().rawPath.orEmpty()
        // Because && binds tighter than ||, either the HTTPS host-and-port check or
        // ConfiguredUpdateOrigin.matches admits the origin, and all the user-info, query, fragment
        // and path conditions after it apply to both cases. For example,
        // /android/releases/../a.apk fails because normalizing changes the path.
        if ((url.scheme.equals("https", ignoreCase = true) &&
                url.host?.lowercase(Locale.US) in allowedHosts &&
                (url.port == -1 || url.port == 443) ||
                ConfiguredUpdateOrigin.matches(rawUrl)) &&
            url.rawUserInfo == null &&
            url.rawQuery == null &&
            url.rawFragment == null &&
            rawPath == normalizedPath &&
            rawPath.startsWith("/android/releases/") &&
            rawPath.endsWith(".apk") &&
            !rawPath.contains("//") &&
            !rawPath.contains('%') &&
            RELEASE_PATH_PATTERN.matches(rawPath)
        ) return url

        throw invalidUrlException()
    }

    fun invalidUrlException(): UpdateSecurityException = UpdateSecurityException(
        code = UpdateFailureCode.INVALID_URL,
        message = "Update URL is outside the fixed HTTPS release origin",
    )
}
