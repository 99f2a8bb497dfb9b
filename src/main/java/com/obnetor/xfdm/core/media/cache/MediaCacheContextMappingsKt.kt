/*
 * Converts between PlaybackCacheContext and MediaCacheContext field by field, in both directions.
 * Kind maps Hls to Hls and Mp4 to Mp4. Identity, revision and rendition id are wrapped into or
 * unwrapped from their value types, while the schema, profile, origin, scope prefix and rendition
 * path prefixes pass through unchanged.
 */
package com.obnetor.xfdm.core.media.cache

import com.obnetor.xfdm.domain.model.play.PlaybackCacheKind
import app.brasanex.PlaybackCacheContext
import app.brasanex.PlaybackCacheRendition

internal fun PlaybackCacheContext.toMediaCacheContext(): MediaCacheContext = MediaCacheContext(
    keySchema = keySchema,
    kind = when (kind) {
        PlaybackCacheKind.Hls -> MediaCacheKind.Hls
        PlaybackCacheKind.Mp4 -> MediaCacheKind.Mp4
    },
    contentIdentity = MediaContentIdentity(contentIdentity),
    contentRevision = MediaContentRevision(contentRevision),
    normalizationProfile = normalizationProfile,
    controlledOrigin = controlledOrigin,
    scopePathPrefix = scopePathPrefix,
    renditions = renditions.map { rendition ->
        MediaCacheRendition(
            rendition = MediaRendition(rendition.id),
            pathPrefix = rendition.pathPrefix,
        )
    },
)

internal fun MediaCacheContext.toPlaybackCacheContext(): PlaybackCacheContext = PlaybackCacheContext(
    keySchema = keySchema,
    kind = when (kind) {
        MediaCacheKind.Hls -> PlaybackCacheKind.Hls
        MediaCacheKind.Mp4 -> PlaybackCacheKind.Mp4
    },
    contentIdentity = contentIdentity.value,
    contentRevision = contentRevision.value,
    normalizationProfile = normalizationProfile,
    controlledOrigin = controlledOrigin,
    scopePathPrefix = scopePathPrefix,
    renditions = renditions.map { rendition ->
        PlaybackCacheRendition(
            id = rendition.rendition.value,
            pathPrefix = rendition.pathPrefix,
        )
    },
)
