/*
 * Accepts a patch URL only if it parses and names a .hpatch file under /android/patches/, and any
 * rejection throws the same INVALID_URL exception. By default that file must be on an allowed host
 * over HTTPS, on port 443 or with no port given.
 */
package com.obnetor.xfdm.core.update

import java.net.URI
import java.util.Locale

class PatchUrlValidator(
    allowedHosts: Set<String> = "patches-primary.example,patches-mirror.example".split(",").toSet(),
) {
    /**
     * Hosts are lowercased here and in validatePatchUrl, so "Patches-Primary.Example" still
     * matches.
     */
    private val allowedHosts = allowedHosts.map { it.lowercase(Locale.US) }.toSet()

    fun invalidUrl(): UpdateSecurityException =
        UpdateSecurityException(
            code = UpdateFailureCode.INVALID_URL,
            message = "Patch URL is outside the fixed HTTPS patch origin",
        )

    fun validatePatchUrl(rawUrl: String): URI {
        val uri = runCatching { URI(rawUrl) }.getOrNull() ?: throw invalidUrl()
        val rawPath = uri.rawPath.orEmpty()
        // Normalizing removes "." and ".." segments, so "/android/patches/../x.hpatch" differs
        // from its raw path and is rejected.
        val normalizedPath = uri.normalize().rawPath.orEmpty()

        // && binds tighter than ||, so the scheme, host and port test is skipped when
        // ConfiguredUpdateOrigin.matches returns true. The user-info, query, fragment and path
        // checks apply in every case.
        if ((!uri.scheme.equals("https", ignoreCase = true) ||
                uri.host?.lowercase(Locale.US) !in allowedHosts ||
                (uri.port != -1 && uri.port != 443)) &&
            !ConfiguredUpdateOrigin.matches(rawUrl) ||
            uri.rawUserInfo != null ||
            uri.rawQuery != null ||
            uri.rawFragment != null ||
            rawPath != normalizedPath ||
            !rawPath.startsWith("/android/patches/") ||
            !rawPath.endsWith(".hpatch") ||
            rawPath.contains("//") ||
            rawPath.contains('%') ||
            !PATH_PATTERN.matches(rawPath)
        ) {
            throw invalidUrl()
        }
        return uri
    }

    private companion object {
        val PATH_PATTERN = Regex("^/android/patches/[A-Za-z0-9._/-]+\\.hpatch$")
    }
}
