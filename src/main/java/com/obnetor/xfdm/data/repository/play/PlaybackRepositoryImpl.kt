/*
 * Turns the playback function's answer into the player's StreamResult, and passes danmaku,
 * progress and feedback calls through to the remote source. Both observe flows issue the episode
 * once per collection through issuePlayback. issuePlayback reads the client session, calls the
 * function, retries once on a session failure and maps the outcome. A fallback answer becomes an
 * ordered list of routes. When there is more than one route, the routes are sampled, a winner is
 * selected and the race is recorded for diagnostics. A single route selector instance serves every
 * call.
 */
package com.obnetor.xfdm.data.repository.play

import app.brasanex.BrasaNexResult
import app.brasanex.CommentReportResult
import app.brasanex.DanmakuLoadRequest
import app.brasanex.DanmakuLoadResult
import app.brasanex.DanmakuRow
import app.brasanex.EpisodeProgress
import app.brasanex.MyBrasaNexList
import app.brasanex.PlayPreflightResult
import app.brasanex.PlayUrl
import app.brasanex.PlaybackCacheContext
import app.brasanex.PlaybackCacheRendition
import app.brasanex.PlaybackIssueFacts
import app.brasanex.PlaybackStartupAlternate
import app.brasanex.SendDanmakuInput
import app.brasanex.SendDanmakuResult
import app.brasanex.SetPlayProgressInput
import app.brasanex.SetPlayProgressResult
import app.brasanex.StreamResult
import app.brasanex.SubmitBrasaNexInput
import app.brasanex.ValraLiaMediaBinding
import app.brasanex.ValraLiaMediaState
import app.clienttrust.ClientTrustState
import com.obnetor.xfdm.core.media.route.PlaybackRouteCandidateDiagnostic
import com.obnetor.xfdm.core.media.route.PlaybackRouteDiagnosticsCollector
import com.obnetor.xfdm.core.media.route.PlaybackRouteProbeTarget
import com.obnetor.xfdm.core.media.route.RouteMetricsSource
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.data.supabase.play.AndroidPlaybackAction
import com.obnetor.xfdm.data.supabase.play.AndroidPlaybackCacheContextDto
import com.obnetor.xfdm.data.supabase.play.AndroidPlaybackFailure
import com.obnetor.xfdm.data.supabase.play.CommentRemoteSource
import com.obnetor.xfdm.data.supabase.play.PlaybackOutcome
import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import com.obnetor.xfdm.domain.model.play.DanmakuLoadMode
import com.obnetor.xfdm.domain.model.play.ExternalDanmakuLoadStatus
import com.obnetor.xfdm.domain.model.play.OwnDanmakuLoadStatus
import com.obnetor.xfdm.domain.model.play.PlaybackCacheKind
import com.obnetor.xfdm.domain.model.play.PlaybackIssueAction
import com.obnetor.xfdm.domain.model.play.PlaybackRouteSelectionOutcome
import com.obnetor.xfdm.domain.model.play.ValraLiaMediaMismatch
import com.obnetor.xfdm.domain.repository.PlaybackRepository
import com.obnetor.xfdm.domain.usecase.play.PlaybackRouteSelector
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Playback data for the player: the stream from the playback function (with the route race for
 * fallback candidates), danmaku, watch progress and episode feedback.
 */
@Singleton
class PlaybackRepositoryImpl @Inject constructor(
    private val remote: CommentRemoteSource,
    private val clientSessionProvider: StatusSource,
    private val routeMetrics: RouteMetricsSource,
    private val routeDiagnostics: PlaybackRouteDiagnosticsCollector,
) : PlaybackRepository {
    private val routeSelector = PlaybackRouteSelector()

    /**
     * This is a cold flow: each collector triggers its own issue request and receives exactly one
     * value.
     */
    override fun observePlayback(episodeId: Long): Flow<StreamResult> = flow {
        emit(issuePlayback(episodeId))
    }

    /**
     * Any result that is not Ready, such as Forbidden or RateLimited, is wrapped in Failed
     * together with the binding, and nothing further is emitted.
     */
    override fun observeValraLia(binding: ValraLiaMediaBinding): Flow<ValraLiaMediaState> = flow {
        val result = issuePlayback(binding.episodeId)
        if (result !is StreamResult.Ready) {
            emit(ValraLiaMediaState.Failed(binding, result))
            return@flow
        }
        // A room plays only the media it pinned: the content identity must be present and the
        // revision the room confirmed must still be current.
        val context = result.cacheContext
        // A missing cache context is reported as IdentityMissing. A differing identity or revision
        // is reported as RevisionChanged, even when only the identity differs.
        val state = when {
            context == null -> ValraLiaMediaState.Mismatch(binding, ValraLiaMediaMismatch.IdentityMissing)
            context.contentIdentity != binding.contentIdentity ||
                context.contentRevision != binding.timelineRevision ->
                ValraLiaMediaState.Mismatch(binding, ValraLiaMediaMismatch.RevisionChanged)
            else -> ValraLiaMediaState.Ready(binding, result)
        }
        emit(state)
    }

    /**
     * Issues the episode with action auto. A client-session failure earns one retry with a
     * force-refreshed session; transport errors become ServiceUnavailable.
     */
    private suspend fun issuePlayback(episodeId: Long): StreamResult {
        // If the session cannot be fetched or is not Ready, the token is null, and the first issue
        // is still attempted with it.
        val session = clientSessionStatus(forceRefresh = false)
        val token = (session as? ClientTrustState.Ready)?.session?.token?.token
        var outcome = issueOnce(episodeId, token)
        // Only the two session reasons trigger the retry. If the refreshed session is still not
        // Ready, the first failure stands, so at most two issue calls are made.
        if (outcome is PlaybackOutcome.Failure && outcome.reason in SESSION_FAILURES) {
            val refreshed = clientSessionStatus(forceRefresh = true)
            if (refreshed is ClientTrustState.Ready) {
                outcome = issueOnce(episodeId, refreshed.session.token.token)
            }
        }
        return when (outcome) {
            is PlaybackOutcome.Success -> outcome.toReady()
            is PlaybackOutcome.Failure -> outcome.toStreamResult()
        }
    }

    /**
     * Cancellation is rethrown. An IOException becomes RecoverableTransport, which maps to
     * ServiceUnavailable; any other exception becomes Unexpected, which falls through to Error.
     */
    private suspend fun issueOnce(episodeId: Long, token: String?): PlaybackOutcome =
        try {
            remote.issueAndroidPlayback(AndroidPlaybackAction.Auto, episodeId, token)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: IOException) {
            PlaybackOutcome.Failure(AndroidPlaybackFailure.RecoverableTransport)
        } catch (_: Exception) {
            PlaybackOutcome.Failure(AndroidPlaybackFailure.Unexpected)
        }

    /**
     * A failure while reading the session is treated as Unavailable instead of aborting the issue.
     */
    private suspend fun clientSessionStatus(forceRefresh: Boolean): ClientTrustState =
        try {
            clientSessionProvider.fetchStatus(forceRefresh)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ClientTrustState.Unavailable()
        }

    /**
     * The top-level context is used by the HLS branch. The fallback branch uses each candidate's
     * own context instead, and uses this one only when no candidates exist.
     */
    private suspend fun PlaybackOutcome.Success.toReady(): StreamResult.Ready {
        val context = cacheContext?.toPlaybackCacheContext()
        // An HLS answer carries no route list. Its URL, expiry and inlined playlists go to the
        // player, and candidateCount is fixed at 1.
        if (action == AndroidPlaybackAction.Hls) {
            return StreamResult.Ready(
                hlsUrl = url,
                hlsExpiresAtEpochSeconds = expiresAtEpochSeconds,
                urls = emptyList(),
                animeId = animeId,
                dandanEpisodeId = null,
                dandanSynced = false,
                cacheContext = context,
                inlinedMasterPlaylist = masterPlaylist,
                inlinedVariantPlaylists = variantPlaylists,
                issueFacts = PlaybackIssueFacts(requestId, PlaybackIssueAction.Hls, candidateCount = 1),
            )
        }
        // A fallback without candidates plays its single URL.
        val routes = candidates.map { candidate ->
            PlaybackStartupAlternate(
                playUrl = PlayUrl(candidate.sourceId, candidate.sourceCode, candidate.sourceName, candidate.quality, candidate.url),
                cacheContext = candidate.cacheContext?.toPlaybackCacheContext(),
            )
        }.ifEmpty {
            // The synthesized route has source id 0, no quality and the constant source code and
            // name.
            listOf(PlaybackStartupAlternate(PlayUrl(0L, FALLBACK_SOURCE_CODE, FALLBACK_SOURCE_NAME, null, url), context))
        }
        // Only two or more routes are raced. A lone candidate or the synthesized route skips
        // sampling and diagnostics, so selection stays null.
        val selection = if (routes.size > 1) {
            // Probe targets are built from candidates. Their indexes match routes one to one here,
            // because the ifEmpty fallback can only produce a single route.
            val samples = routeMetrics.sample(
                candidates.mapIndexed { index, candidate -> PlaybackRouteProbeTarget(index, candidate.url, candidate.expectedBytes) },
            )
            // Each route appears in the diagnostic, matched to its sample by candidate index. A
            // route without a sample gets a null probe outcome and zero buckets.
            routeSelector.selectRoute(routes.size, samples).also { selected ->
                routeDiagnostics.recordSelection(
                    candidateCount = routes.size,
                    raced = true,
                    outcome = selected.outcome,
                    winnerServerOrder = selected.winnerIndex,
                    winnerSourceCode = routes[selected.winnerIndex].playUrl.sourceCode,
                    winnerCacheContextValid = routes[selected.winnerIndex].cacheContext != null,
                    candidates = routes.mapIndexed { index, route ->
                        val sample = samples.firstOrNull { it.candidateIndex == index }
                        // Buckets are plain decimal strings: validBytes as is, and elapsed
                        // nanoseconds cut down to whole milliseconds, e.g. 2_500_000 ns becomes
                        // "2".
                        PlaybackRouteCandidateDiagnostic(
                            serverOrder = index,
                            sourceCode = route.playUrl.sourceCode,
                            sourceName = route.playUrl.sourceName,
                            probeOutcome = sample?.outcome,
                            validBytesBucket = (sample?.validBytes ?: 0L).toString(),
                            elapsedBucket = ((sample?.elapsedNanos ?: 0L) / 1_000_000L).toString(),
                            isWinner = index == selected.winnerIndex,
                            cacheContextValid = route.cacheContext != null,
                        )
                    },
                )
            }
        } else {
            null
        }
        // With no race there is exactly one route, so index 0 wins and routes.drop(1) below yields
        // no alternates.
        val winner = routes[selection?.winnerIndex ?: 0]
        // The alternates follow the selector's fallback order; without a race they keep server order.
        val alternates = selection?.alternateIndexes?.map { routes[it] } ?: routes.drop(1)
        // Only the winner's URL goes in urls; the other routes reach the player as
        // startupAlternates. The issue facts record the route count, the winner index and the
        // outcome, which is SingleCandidate when nothing was raced.
        return StreamResult.Ready(
            hlsUrl = null,
            hlsExpiresAtEpochSeconds = null,
            urls = listOf(winner.playUrl),
            animeId = animeId,
            dandanEpisodeId = null,
            dandanSynced = false,
            cacheContext = winner.cacheContext,
            startupAlternates = alternates,
            issueFacts = PlaybackIssueFacts(
                requestId = requestId,
                action = PlaybackIssueAction.Fallback,
                candidateCount = routes.size,
                candidateIndex = selection?.winnerIndex ?: 0,
                selectionOutcome = selection?.outcome ?: PlaybackRouteSelectionOutcome.SingleCandidate,
            ),
        )
    }

    /**
     * A RateLimited failure with no retry-after becomes 0 seconds. Any reason not listed, such as
     * Unexpected, becomes Error.
     */
    private fun PlaybackOutcome.Failure.toStreamResult(): StreamResult = when (reason) {
        AndroidPlaybackFailure.Forbidden -> StreamResult.Forbidden
        AndroidPlaybackFailure.NotFound -> StreamResult.NotFound
        AndroidPlaybackFailure.RateLimited -> StreamResult.RateLimited(retryAfterSeconds ?: 0)
        AndroidPlaybackFailure.UpdateRequired -> StreamResult.UpdateRequired()
        AndroidPlaybackFailure.IntegrityRequired -> StreamResult.IntegrityRequired
        AndroidPlaybackFailure.ClientSessionRequired,
        AndroidPlaybackFailure.ClientSessionExpired,
        -> StreamResult.ClientSessionUnavailable
        // Transport failures and HLS that is not ready or not supported all collapse into
        // ServiceUnavailable.
        AndroidPlaybackFailure.ServiceUnavailable,
        AndroidPlaybackFailure.RecoverableTransport,
        AndroidPlaybackFailure.HlsNotReady,
        AndroidPlaybackFailure.HlsNotSupported,
        -> StreamResult.ServiceUnavailable
        else -> StreamResult.Error
    }

    /**
     * Own danmaku, plus external danmaku when the mode merges them. The external id comes from the
     * request when it is already synced, else from the mapping function.
     */
    override suspend fun loadDanmaku(request: DanmakuLoadRequest): DanmakuLoadResult {
        // An own-danmaku failure is kept in the Result rather than thrown, so external danmaku can
        // still load; only cancellation escapes.
        val own = runCatching { remote.getOwnDanmaku(request.episodeId) }
            .onFailure { if (it is CancellationException) throw it }
        var externalStatus = ExternalDanmakuLoadStatus.NotRequested
        var external = emptyList<DanmakuRow>()
        if (request.mode == DanmakuLoadMode.MergeExternal) {
            // The request's id is used only when it is synced and no forced sync is asked for.
            // Otherwise a mapping sync runs when an anime id exists and sync is allowed, and a
            // failed sync yields null.
            val dandanEpisodeId = request.dandanEpisodeId?.takeIf { request.dandanSynced && !request.forceDandanSync }
                ?: request.animeId?.takeIf { request.allowDandanSync }?.let { animeId ->
                    runCatching { remote.syncDandanMapping(animeId, request.episodeId) }
                        .onFailure { if (it is CancellationException) throw it }
                        .getOrNull()
                }
            // When neither path gives an id, external loading is skipped entirely.
            if (dandanEpisodeId == null) {
                externalStatus = ExternalDanmakuLoadStatus.MappingUnavailable
            } else {
                // A failed external load leaves the external list empty, and cancellation is
                // rethrown.
                runCatching { remote.getExternalDanmaku(dandanEpisodeId) }
                    .onSuccess {
                        external = it
                        externalStatus = ExternalDanmakuLoadStatus.Loaded
                    }
                    .onFailure {
                        if (it is CancellationException) throw it
                        externalStatus = ExternalDanmakuLoadStatus.Failed
                    }
            }
        }
        // Own rows come first, then external rows, and the merged list passes through
        // DanmakuSampler. If the own load failed, only external rows are sampled.
        return DanmakuLoadResult(
            rows = DanmakuSampler.sample(own.getOrDefault(emptyList()) + external),
            ownStatus = if (own.isSuccess) OwnDanmakuLoadStatus.Loaded else OwnDanmakuLoadStatus.Failed,
            externalStatus = externalStatus,
        )
    }

    /**
     * These calls go straight to the remote source, with no retry and no error mapping here.
     */
    override suspend fun probePlaybackUrl(url: String): PlayPreflightResult = remote.probePlaybackUrl(url)

    override suspend fun submitBrasaNex(input: SubmitBrasaNexInput): BrasaNexResult = remote.submitBrasaNex(input)

    override suspend fun saveWatchProgress(input: SetPlayProgressInput): SetPlayProgressResult = remote.setPlayProgress(input)

    override suspend fun reportDanmaku(commentId: Long, reason: CommentReportReason): CommentReportResult =
        remote.reportDanmaku(commentId, reason)

    override suspend fun getEpisodeProgress(episodeId: Long): EpisodeProgress? = remote.getEpisodeProgress(episodeId)

    override suspend fun sendDanmaku(input: SendDanmakuInput): SendDanmakuResult = remote.sendDanmaku(input)

    override suspend fun trackAnimePlay(animeId: Long, episodeId: Long, fingerprint: String) =
        remote.trackAnimePlay(animeId, episodeId, fingerprint)

    override suspend fun getMyBrasaNex(occurrenceId: String?, limit: Int, offset: Int): MyBrasaNexList =
        remote.getMyBrasaNex(occurrenceId, limit, offset)

    private companion object {
        // These are the reasons that earn the single session-refresh retry, and the same two map
        // to ClientSessionUnavailable.
        val SESSION_FAILURES = setOf(
            AndroidPlaybackFailure.ClientSessionRequired,
            AndroidPlaybackFailure.ClientSessionExpired,
        )
        // This source code and name label the route that is synthesized when a fallback answer
        // lists no candidates.
        const val FALLBACK_SOURCE_CODE = "android-fallback"
        const val FALLBACK_SOURCE_NAME = "兼容线路"

        /**
         * A context with any field missing, or an unknown kind, is dropped: the stream then plays
         * without the media cache.
         */
        fun AndroidPlaybackCacheContextDto.toPlaybackCacheContext(): PlaybackCacheContext? {
            // Kind must match "hls" or "mp4" exactly; any other value, including a different case,
            // drops the whole context.
            val kind = when (kind) {
                "hls" -> PlaybackCacheKind.Hls
                "mp4" -> PlaybackCacheKind.Mp4
                else -> return null
            }
            // Each return null exits the whole function, including the one inside the inline map.
            // So one missing field, or one rendition without an id or path prefix, drops the
            // context, while an empty rendition list is kept.
            return PlaybackCacheContext(
                keySchema = keySchema ?: return null,
                kind = kind,
                contentIdentity = contentIdentity ?: return null,
                contentRevision = contentRevision ?: return null,
                normalizationProfile = normalizationProfile ?: return null,
                controlledOrigin = controlledOrigin ?: return null,
                scopePathPrefix = scopePathPrefix ?: return null,
                renditions = renditions.map { PlaybackCacheRendition(it.id ?: return null, it.pathPrefix ?: return null) },
            )
        }
    }
}
