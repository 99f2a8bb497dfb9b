/*
 * Models the outcome of a stream request as a sealed set of variants, so a `when` over a
 * StreamResult can be checked for exhaustiveness without an else branch. Ready carries the
 * playback data, and the other variants are outcomes with no playback data, two of them holding a
 * single value. Ready works out its direct-play source list from its own fields, so callers need
 * no separate selection step.
 */
package app.brasanex

import app.cache.store.OfflinePlaybackPlan

sealed interface StreamResult {
    data class Ready(
        val hlsUrl: String?,
        val hlsExpiresAtEpochSeconds: Long?,
        val urls: List<PlayUrl>,
        val animeId: Long? = null,
        val dandanEpisodeId: Long?,
        val dandanSynced: Boolean,
        val cacheContext: PlaybackCacheContext? = null,
        val offlinePlaybackPlan: OfflinePlaybackPlan? = null,
        val startupAlternates: List<PlaybackStartupAlternate> = emptyList(),
        val inlinedMasterPlaylist: String? = null,
        val inlinedVariantPlaylists: Map<String, String> = emptyMap(),
        val issueFacts: PlaybackIssueFacts? = null,
    ) : StreamResult {
        // Direct URL sources (first URL, then the startup alternates); empty when HLS or an offline plan is used.
        val playbackSources: List<PlaybackStartupAlternate>
            get() = if (hlsUrl == null && offlinePlaybackPlan == null) {
                // Only the first entry of urls is used, wrapped with this result's cacheContext,
                // and the rest are dropped. For example, urls [a, b] with startupAlternates [x]
                // gives [a, x]. An empty urls gives an empty list even when startupAlternates is
                // not empty.
                urls.firstOrNull()
                    ?.let { url ->
                        listOf(PlaybackStartupAlternate(playUrl = url, cacheContext = cacheContext)) + startupAlternates
                    }
                    .orEmpty()
            } else {
                emptyList()
            }
    }

    data object Forbidden : StreamResult

    data object NotFound : StreamResult

    data class RateLimited(val retryAfterSeconds: Int) : StreamResult

    data object Error : StreamResult

    data object ServiceUnavailable : StreamResult

    data object ClientSessionUnavailable : StreamResult

    data object VerificationUnavailable : StreamResult

    data object IntegrityRequired : StreamResult

    /**
     * minimumVersionCode defaults to null, so this variant can be built without giving a version
     * code.
     */
    data class UpdateRequired(val minimumVersionCode: Int? = null) : StreamResult
}
