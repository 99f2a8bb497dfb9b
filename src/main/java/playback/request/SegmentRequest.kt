package playback.request

import app.brasanex.PlayUrl
import app.brasanex.PlaybackCacheContext
import app.cache.store.OfflinePlaybackPlan

/**
 * What the player would open for an episode: its candidate URLs and cache context. A local
 * (offline) source or a DRM configuration rules out warming the online cache.
 */
data class SegmentRequest(
    val urls: List<PlayUrl>,
    val cacheContext: PlaybackCacheContext?,
    val localSource: OfflinePlaybackPlan? = null,
    val drmConfig: String? = null,
)
