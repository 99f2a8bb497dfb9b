/*
 * Checks an untrusted cache context candidate field by field and returns either a Bypass with the
 * first reason found or a Valid context. The checks run in a fixed order: schema, kind, identity,
 * revision, profile, origin, scope and renditions. The origin and scope strings are normalized so
 * that equal values compare equal. Private helpers signal rejection with null, and resolve maps
 * each null to its own bypass reason.
 */
package com.obnetor.xfdm.core.media.cache

import com.obnetor.xfdm.core.media.cache.MediaCacheLookupResult.Bypass
import com.obnetor.xfdm.core.media.cache.MediaCacheLookupResult.Valid
import java.net.URI
import java.util.Locale

/** Validates a cache context candidate and turns it into a cache context; the origin must be an allowed HTTPS host. */
class MediaCacheKeyResolver(controlledHosts: Set<String>) {
    /**
     * Hosts are lowercased once here so they match the lowercased host from parseOrigin.
     */
    private val allowedHosts: Set<String> = controlledHosts.mapTo(linkedSetOf(), String::lowercase)

    fun resolve(candidate: MediaCacheContextCandidate?): MediaCacheLookupResult {
        if (candidate == null) return Bypass(MediaCacheBypassReason.MissingContext)
        if (candidate.keySchema != "xfdm-m1") return Bypass(MediaCacheBypassReason.UnknownSchema)
        val kind = MediaCacheKind.values().firstOrNull { it.wireValue == candidate.kind }
            ?: return Bypass(MediaCacheBypassReason.UnknownKind)
        val contentIdentity = candidate.contentIdentity?.takeIf { IDENTIFIER_PATTERN matches it }
            ?: return Bypass(MediaCacheBypassReason.InvalidIdentity)
        val contentRevision = candidate.contentRevision?.takeIf { IDENTIFIER_PATTERN matches it }
            ?: return Bypass(MediaCacheBypassReason.InvalidRevision)
        // The profile must belong to the resolved kind, so an MP4 profile sent with an HLS kind is
        // rejected.
        if (!isValidProfile(kind, candidate.normalizationProfile)) return Bypass(MediaCacheBypassReason.UnknownProfile)

        val origin = parseOrigin(candidate.controlledOrigin) ?: return Bypass(MediaCacheBypassReason.InvalidOrigin)
        // Only an exact host match counts, so a subdomain of an allowed host is rejected unless it
        // is listed itself.
        if (origin.host !in allowedHosts) return Bypass(MediaCacheBypassReason.OriginNotAllowed)
        val scope = normalizeScope(candidate.scopePathPrefix) ?: return Bypass(MediaCacheBypassReason.InvalidScope)
        val renditions = ArrayList<MediaCacheRendition>(candidate.renditions.size)
        for (raw in candidate.renditions) {
            val renditionId = raw.id?.takeIf { IDENTIFIER_PATTERN matches it }
                ?: return Bypass(MediaCacheBypassReason.InvalidRendition)
            val renditionScope = normalizeScope(raw.pathPrefix)
                ?: return Bypass(MediaCacheBypassReason.InvalidRendition)
            // Both scopes end in a slash, so a rendition at "/media/ab/" does not count as being
            // under the scope "/media/a/".
            if (!renditionScope.startsWith(scope)) return Bypass(MediaCacheBypassReason.ScopeMismatch)
            renditions += MediaCacheRendition(MediaRendition(renditionId), renditionScope)
        }
        // Only HLS needs at least one rendition; MP4 may have none.
        if (kind == MediaCacheKind.Hls && renditions.isEmpty()) return Bypass(MediaCacheBypassReason.InvalidRendition)
        // The requireNotNull below cannot fail, because isValidProfile accepts only non-null
        // strings.
        return Valid(
            MediaCacheContext(
                keySchema = "xfdm-m1",
                kind = kind,
                contentIdentity = MediaContentIdentity(contentIdentity),
                contentRevision = MediaContentRevision(contentRevision),
                normalizationProfile = requireNotNull(candidate.normalizationProfile),
                controlledOrigin = origin.value,
                scopePathPrefix = scope,
                renditions = renditions
            )
        )
    }

    private fun isValidProfile(kind: MediaCacheKind, profile: String?): Boolean = when (kind) {
        MediaCacheKind.Hls -> profile == "xfdm-hls-v1"
        MediaCacheKind.Mp4 -> profile == "xfdm-mp4-v1"
    }

    /**
     * A URISyntaxException from a malformed value becomes null through getOrNull, and the inline
     * return null statements exit the whole function.
     */
    private fun parseOrigin(value: String?): NormalizedOrigin? = runCatching {
        val uri = URI(value)
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "https") return null
        val host = uri.host?.lowercase(Locale.ROOT)?.takeIf(String::isNotBlank) ?: return null
        if (uri.userInfo != null || uri.rawQuery != null || uri.rawFragment != null) return null
        if (uri.rawPath !in listOf("", "/")) return null
        // The default HTTPS port is dropped so equal origins compare equal.
        val port = if (uri.port == 443 || uri.port == -1) -1 else uri.port
        val base = URI(scheme, null, host, port, null, null, null).toString().removeSuffix("/")
        NormalizedOrigin(base, host)
    }.getOrNull()

    private fun normalizeScope(value: String?): String? = runCatching {
        // Normalizing folds dot segments, so "/media/./a/../b" becomes "/media/b", and a null
        // value yields a null path.
        val normalizedPath = URI(null, null, value, null).normalize().rawPath ?: return null
        // A relative path or one with an empty segment is rejected.
        if (normalizedPath.isEmpty() || !normalizedPath.startsWith("/") || normalizedPath.contains("//")) return null
        // A trailing slash is added, so "/media/b" becomes "/media/b/".
        if (normalizedPath == "/" || normalizedPath.endsWith("/")) normalizedPath else "$normalizedPath/"
    }.getOrNull()

    private data class NormalizedOrigin(val value: String, val host: String)
    companion object {
        // An identifier must be 1 to 200 characters drawn from letters, digits, dot, underscore,
        // colon and hyphen, and the whole string must match.
        val IDENTIFIER_PATTERN = "[A-Za-z0-9._:-]{1,200}".toRegex()
    }
}
