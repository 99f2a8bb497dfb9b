package app.brasanex

import com.obnetor.xfdm.domain.model.play.PlaybackCacheKind

/**
 * Playback-cache scope inputs for one piece of content.
 *
 * @property keySchema Playback-cache key schema.
 * @property kind The kind currently being scoped.
 * @property contentIdentity Content identity.
 * @property contentRevision Content revision.
 * @property normalizationProfile Key-normalization profile.
 * @property controlledOrigin Origin the prefixes derive under.
 * @property scopePathPrefix Content-level scope path prefix.
 * @property renditions Scoped renditions.
 */
data class PlaybackCacheContext(
    val keySchema: String,
    val kind: PlaybackCacheKind,
    val contentIdentity: String,
    val contentRevision: String,
    val normalizationProfile: String,
    val controlledOrigin: String,
    val scopePathPrefix: String,
    val renditions: List<PlaybackCacheRendition>,
)
