/*
 * Final result of a playback request, either a resolved stream or a failure.
 */
package com.obnetor.xfdm.data.supabase.play

sealed interface PlaybackOutcome {
    /**
     * Success carries the action, episode id, URL and optional expiry in epoch seconds, plus
     * fallback candidates and playlists; the variant playlists are keyed by string.
     */
    data class Success(
        val action: AndroidPlaybackAction,
        val episodeId: Long,
        val animeId: Long?,
        val url: String,
        val expiresAtEpochSeconds: Long?,
        val cacheContext: AndroidPlaybackCacheContextDto?,
        val candidates: List<AndroidPlaybackFallbackCandidate>,
        val masterPlaylist: String?,
        val variantPlaylists: Map<String, String>,
        val requestId: String?,
    ) : PlaybackOutcome

    /**
     * Only the reason is required; retry delay, error text and HTTP status default to null.
     */
    data class Failure(
        val reason: AndroidPlaybackFailure,
        val retryAfterSeconds: Int? = null,
        val error: String? = null,
        val httpStatus: Int? = null,
    ) : PlaybackOutcome
}
