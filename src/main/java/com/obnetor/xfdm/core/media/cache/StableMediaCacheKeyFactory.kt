/*
 * Builds deterministic cache keys for media resources in the form "xfdm-m1/<group hash>/<resource
 * hash>", which is the same prefix form the group store checks. createKey first derives a group
 * from the context, episode and rendition. It then reduces the URL to a canonical origin, path and
 * filtered query, and hashes that string. Any failed check along the way yields null instead of a
 * key. Both hashes are SHA-256 digests in unpadded URL-safe Base64.
 */
package com.obnetor.xfdm.core.media.cache

import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import javax.inject.Inject

class StableMediaCacheKeyFactory @Inject constructor() {
    fun createKey(
        context: MediaCacheContext,
        episodeId: Long,
        renditionQuality: String,
        resourceUrl: String
    ): MediaCacheKey? {
        val group = buildGroupKey(context, episodeId, renditionQuality) ?: return null
        // HLS and MP4 differ in the rendition check and in the leading tag of the hashed string,
        // so the same URL yields a different key for each kind.
        val resource = when (context.kind) {
            MediaCacheKind.Hls -> resolveHlsResource(context, renditionQuality, resourceUrl)
            MediaCacheKind.Mp4 -> resolveMp4Resource(context, resourceUrl)
        } ?: return null
        val hash = sha256Base64Url(resource)
        return MediaCacheKey(value = "xfdm-m1/${group.groupHash}/${hash}", group = group)
    }

    private fun buildGroupKey(
        context: MediaCacheContext,
        episodeId: Long,
        renditionQuality: String
    ): CacheGroupKey? {
        if (episodeId < 0 || renditionQuality.isBlank()) {
            return null
        }
        // The fields are joined with newlines, so changing the kind, episode, content identity,
        // content revision or rendition gives a different group hash.
        val fingerprint = listOf(
            "xfdm-m1",
            "kind=${context.kind.wireValue}",
            "episode=$episodeId",
            "content_identity=${context.contentIdentity}",
            "content_revision=${context.contentRevision}",
            "rendition=$renditionQuality"
        ).joinToString("\n")
        return CacheGroupKey(sha256Base64Url(fingerprint), fingerprint)
    }

    private fun sha256Base64Url(value: String): String {
        // The 32 digest bytes become 43 characters with no '+', '/' or '=', so the hash fits in a
        // key path segment.
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }

    private fun resolveHlsResource(
        context: MediaCacheContext,
        renditionQuality: String,
        resourceUrl: String
    ): String? {
        val normalized = normalizeResource(context, resourceUrl) ?: return null
        // The longest matching prefix wins: with prefixes "/v/" and "/v/720/", the path
        // "/v/720/a.ts" picks "/v/720/". If no prefix matches, the result is null.
        val configuredParent = context.renditions
            .filter { normalized.path.startsWith(it.pathPrefix) }
            .maxByOrNull { it.pathPrefix.length }
            ?: return null
        // A URL is keyed only under the rendition whose prefix owns its path, so a URL that
        // belongs to another rendition is rejected.
        if (configuredParent.rendition.value != renditionQuality) {
            return null
        }
        return "resource\n${normalized.origin}\n${normalized.path}\n${normalized.query}"
    }

    private fun resolveMp4Resource(
        context: MediaCacheContext,
        resourceUrl: String
    ): String? {
        val normalized = normalizeResource(context, resourceUrl) ?: return null
        return "object\n${normalized.origin}\n${normalized.path}\n${normalized.query}"
    }

    private fun normalizeQuery(profile: String, query: String?): String {
        if (query.isNullOrEmpty()) {
            return ""
        }
        // Profiles other than the two known ones keep the query exactly as given, including
        // parameter order.
        val ignored = when (profile) {
            "xfdm-hls-v1" -> hlsIgnoredQueryKeys
            "xfdm-mp4-v1" -> mp4IgnoredQueryKeys
            else -> return query
        }
        return query.split('&')
            .mapIndexed { index, part ->
                val separator = part.indexOf('=')
                val name = if (separator >= 0) part.substring(0, separator) else part
                // The value keeps its leading '=', so name plus value rebuilds the part exactly
                // and "x" stays distinct from "x=". Sorting makes the result independent of
                // parameter order: under the MP4 profile, "t=9&b=2&a=1" becomes "a=1&b=2".
                val value = if (separator >= 0) part.substring(separator) else ""
                QueryPart(name = name, value = value, index = index)
            }
            .filterNot { ignored.contains(it.name) }
            .sortedWith(compareBy(QueryPart::name).thenBy(QueryPart::value).thenBy(QueryPart::index))
            .joinToString("&") { "${it.name}${it.value}" }
    }

    private fun normalizeResource(context: MediaCacheContext, resourceUrl: String): NormalizedResource? {
        // Parse exceptions become null, and the inner returns exit this function directly because
        // runCatching is inline.
        return runCatching {
            val parsed = URI(resourceUrl)
            val scheme = parsed.scheme?.lowercase() ?: return null
            if (scheme != "https") return null
            val host = parsed.host?.lowercase() ?: return null
            if (host.isBlank() || parsed.userInfo != null) {
                return null
            }
            // An explicit 443 and a missing port both map to -1, so they produce the same origin.
            val port = parsed.port.takeUnless { it == 443 || it == -1 } ?: -1
            // After lowercasing and dropping the trailing slash, the rebuilt origin must equal the
            // controlled origin exactly.
            val origin = URI(scheme, null, host, port, null, null, null).toString().removeSuffix("/")
            if (origin != context.controlledOrigin) return null
            // Dot segments are collapsed before the scope check: with a scope prefix of "/s/", the
            // path "/s/../x" is checked as "/x" and rejected.
            val normalizedPath = URI(null, null, parsed.rawPath, null).normalize().rawPath ?: return null
            if (!normalizedPath.startsWith(context.scopePathPrefix)) return null
            NormalizedResource(
                origin = origin,
                path = normalizedPath,
                query = normalizeQuery(context.normalizationProfile, parsed.rawQuery)
            )
        }.getOrNull()
    }

    /**
     * index only breaks ties between parts with identical name and value, and those parts print
     * the same anyway.
     */
    private data class QueryPart(
        val name: String,
        val value: String,
        val index: Int
    )

    private data class NormalizedResource(
        val origin: String,
        val path: String,
        val query: String
    )

    private companion object {
        /**
         * Parameters with these names are removed before hashing, so URLs that differ only in them
         * share a key.
         */
        val hlsIgnoredQueryKeys = setOf("pt", "aud", "sign", "t")
        val mp4IgnoredQueryKeys = setOf("sign", "t")
    }
}
