package app.brasanex

import app.cache.store.OfflinePlaybackPlan

/**
 * Sealed, so a when over a resolution result must handle every outcome below.
 */
internal sealed interface FavoriteSummary {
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
    ) : FavoriteSummary {
        // Direct URL sources (first URL, then the startup alternates); empty when HLS or an offline plan is used.
        val playbackSources: List<PlaybackStartupAlternate>
            get() = if (hlsUrl == null && offlinePlaybackPlan == null) {
                // With no URLs the list is empty even if startup alternates exist; only the first
                // URL gets this cacheContext.
                urls.firstOrNull()
                    ?.let { url ->
                        listOf(PlaybackStartupAlternate(url = url, cacheContext = cacheContext)) + startupAlternates
                    }
                    .orEmpty()
            } else {
                // An HLS URL or offline plan takes over playback, so direct sources are not
                // offered.
                emptyList()
            }
    }

    data object Forbidden : FavoriteSummary

    data object NotFound : FavoriteSummary

    data class RateLimited(val retryAfterSeconds: Int) : FavoriteSummary

    data object Error : FavoriteSummary

    data object ServiceUnavailable : FavoriteSummary

    data object ClientSessionUnavailable : FavoriteSummary

    data object VerificationUnavailable : FavoriteSummary

    data object IntegrityRequired : FavoriteSummary

    data class UpdateRequired(val minimumVersionCode: Int? = null) : FavoriteSummary
}
