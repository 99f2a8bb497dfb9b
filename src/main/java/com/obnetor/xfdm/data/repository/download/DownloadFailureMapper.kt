/*
 * Translates playback-service failure codes into the download and authorization failure types the
 * app uses, and decides whether a download failure may be retried. It also converts cache-context
 * and client-trust values into download-layer types. Every member is a function over its arguments
 * or one of the immutable sets declared at the top, so no state is shared between calls. Retry
 * decisions combine a mapped failure with the service failure it came from, so isRetryable takes
 * both values.
 */
package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.media.auth.MediaAuthorizationFailure
import com.obnetor.xfdm.core.media.cache.MediaCacheContextCandidate
import com.obnetor.xfdm.core.media.cache.MediaCacheRenditionCandidate
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState
import com.obnetor.xfdm.data.supabase.play.AndroidPlaybackCacheContextDto
import com.obnetor.xfdm.data.supabase.play.AndroidPlaybackFailure
import com.obnetor.xfdm.data.supabase.play.MediaDownloadResult
import com.obnetor.xfdm.domain.model.download.MediaDownloadFailure
import app.clienttrust.ClientTrustState

object DownloadFailureMapper {
    val SESSION_FAILURES = setOf(
        AndroidPlaybackFailure.ClientSessionRequired,
        AndroidPlaybackFailure.ClientSessionExpired,
    )

    /**
     * A failure in this set is retryable only when the underlying service failure is a session
     * problem. Any failure outside the set is always retryable.
     */
    private val SESSION_GATED_FAILURES = setOf(
        MediaDownloadFailure.SourceUnavailable,
        MediaDownloadFailure.Forbidden,
        MediaDownloadFailure.Network,
        MediaDownloadFailure.RateLimited,
        MediaDownloadFailure.UpdateRequired,
        MediaDownloadFailure.IntegrityRequired,
        MediaDownloadFailure.AuthorizationExpired,
        MediaDownloadFailure.InsufficientSpace,
    )

    val TRANSIENT_FAILURES = setOf(
        MediaDownloadFailure.RateLimited,
        MediaDownloadFailure.Network,
        MediaDownloadFailure.ServiceUnavailable,
    )

    /**
     * Both session failures collapse to AuthorizationExpired, and any value not listed here
     * becomes Unexpected.
     */
    fun toDownloadFailure(value: AndroidPlaybackFailure): MediaDownloadFailure = when (value) {
        AndroidPlaybackFailure.NotFound -> MediaDownloadFailure.SourceUnavailable
        AndroidPlaybackFailure.Forbidden -> MediaDownloadFailure.Forbidden
        AndroidPlaybackFailure.ClientSessionRequired,
        AndroidPlaybackFailure.ClientSessionExpired -> MediaDownloadFailure.AuthorizationExpired
        AndroidPlaybackFailure.RateLimited -> MediaDownloadFailure.RateLimited
        AndroidPlaybackFailure.DownloadSizeUnknown -> MediaDownloadFailure.UnknownSize
        AndroidPlaybackFailure.UpdateRequired -> MediaDownloadFailure.UpdateRequired
        AndroidPlaybackFailure.IntegrityRequired -> MediaDownloadFailure.IntegrityRequired
        AndroidPlaybackFailure.RecoverableTransport -> MediaDownloadFailure.Network
        AndroidPlaybackFailure.ServiceUnavailable -> MediaDownloadFailure.ServiceUnavailable
        else -> MediaDownloadFailure.Unexpected
    }

    /**
     * Several distinct service failures collapse into Rejected here. Any value not listed,
     * including RecoverableTransport and ServiceUnavailable, becomes Unavailable.
     */
    fun toAuthorizationFailure(value: AndroidPlaybackFailure): MediaAuthorizationFailure = when (value) {
        AndroidPlaybackFailure.Forbidden,
        AndroidPlaybackFailure.ClientSessionRequired,
        AndroidPlaybackFailure.ClientSessionExpired,
        AndroidPlaybackFailure.IntegrityRequired,
        AndroidPlaybackFailure.UpdateRequired,
        AndroidPlaybackFailure.DownloadSizeUnknown -> MediaAuthorizationFailure.Rejected
        AndroidPlaybackFailure.NotFound -> MediaAuthorizationFailure.SourceGone
        AndroidPlaybackFailure.RateLimited -> MediaAuthorizationFailure.RateLimited
        else -> MediaAuthorizationFailure.Unavailable
    }

    /**
     * Example: Network from RecoverableTransport is gated and its source is not a session failure,
     * so the result is false. AuthorizationExpired from ClientSessionExpired gives true.
     * UnknownSize and Unexpected are not gated, so they always give true.
     */
    fun isRetryable(failure: MediaDownloadFailure, sourceFailure: AndroidPlaybackFailure): Boolean =
        failure !in SESSION_GATED_FAILURES || sourceFailure in SESSION_FAILURES

    fun toCacheContext(dto: AndroidPlaybackCacheContextDto): MediaCacheContextCandidate =
        MediaCacheContextCandidate(
            keySchema = dto.keySchema,
            kind = dto.kind,
            contentIdentity = dto.contentIdentity,
            contentRevision = dto.contentRevision,
            normalizationProfile = dto.normalizationProfile,
            controlledOrigin = dto.controlledOrigin,
            scopePathPrefix = dto.scopePathPrefix,
            renditions = dto.renditions.map { MediaCacheRenditionCandidate(it.id, it.pathPrefix) },
        )

    fun toRateLimitDto(state: ClientTrustState): MediaDownloadResult.Failure? {
        // Returns null unless the trust state is Unavailable with a retry delay. That delay is
        // carried over unchanged into a RateLimited failure.
        val retryAfter = (state as? ClientTrustState.Unavailable)?.retryAfterSeconds ?: return null
        return MediaDownloadResult.Failure(
            reason = AndroidPlaybackFailure.RateLimited,
            retryAfterSeconds = retryAfter,
        )
    }

    /**
     * Matches an enum constant name exactly and case-sensitively. Null or an unknown name yields
     * null.
     */
    fun findRuntimeFailure(value: String?): MediaDownloadRuntimeState.Failure? =
        MediaDownloadRuntimeState.Failure.entries.firstOrNull { it.name == value }

    /**
     * Only the byte count and the failure are reset. The copy keeps every other field of the
     * state.
     */
    fun resetDownloadState(current: MediaDownloadRuntimeState): MediaDownloadRuntimeState =
        current.copy(bytesDownloaded = 0L, failure = null)

    /**
     * Buckets an age in milliseconds into a coarse label, and a negative age is reported as clock
     * skew. Example: 90,000,000 ms is at least one day but under seven, so it yields lt_7d.
     */
    fun describeAge(value: Long): String = when {
        value < 0 -> "clock_skew"
        value < 3_600_000 -> "lt_1h"
        value < 86_400_000 -> "lt_1d"
        value < 604_800_000 -> "lt_7d"
        // 2,592,000,000 ms is 30 days, so any age at or above it is ge_30d.
        value < 2_592_000_000 -> "lt_30d"
        else -> "ge_30d"
    }
}
