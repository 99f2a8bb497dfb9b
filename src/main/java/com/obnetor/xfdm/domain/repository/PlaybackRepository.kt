/*
 * Declares the playback data operations: probing and observing streams, submitting BrasaNex
 * entries, saving and reading watch progress, loading, sending and reporting danmaku, and tracking
 * plays. Most members are suspending calls that return a result type, while observePlayback and
 * observeValraLia return Flows instead. getDanmaku is the only member with a body, and it is built
 * on loadDanmaku, so an implementation supplies only loadDanmaku.
 */
package com.obnetor.xfdm.domain.repository

import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import com.obnetor.xfdm.domain.model.play.DanmakuLoadMode
import kotlinx.coroutines.flow.Flow
import app.brasanex.BrasaNexResult
import app.brasanex.CommentReportResult
import app.brasanex.DanmakuLoadRequest
import app.brasanex.DanmakuLoadResult
import app.brasanex.EpisodeProgress
import app.brasanex.MyBrasaNexList
import app.brasanex.PlayPreflightResult
import app.brasanex.SendDanmakuInput
import app.brasanex.SendDanmakuResult
import app.brasanex.SetPlayProgressInput
import app.brasanex.SetPlayProgressResult
import app.brasanex.StreamResult
import app.brasanex.SubmitBrasaNexInput
import app.brasanex.ValraLiaMediaBinding
import app.brasanex.ValraLiaMediaState

interface PlaybackRepository {
    /**
     * HEAD-probes a stream URL for the feedback preflight.
     */
    suspend fun probePlaybackUrl(url: String): PlayPreflightResult
    suspend fun submitBrasaNex(input: SubmitBrasaNexInput): BrasaNexResult
    suspend fun saveWatchProgress(input: SetPlayProgressInput): SetPlayProgressResult
    suspend fun reportDanmaku(commentId: Long, reason: CommentReportReason): CommentReportResult
    suspend fun getEpisodeProgress(episodeId: Long): EpisodeProgress?
    suspend fun sendDanmaku(input: SendDanmakuInput): SendDanmakuResult
    suspend fun trackAnimePlay(animeId: Long, episodeId: Long, fingerprint: String)
    suspend fun getMyBrasaNex(occurrenceId: String?, limit: Int, offset: Int): MyBrasaNexList
    /**
     * getDanmaku builds this request from episodeId, animeId, sourceEpisodeId and canUseProxy in
     * that order, followed by DanmakuLoadMode.MergeExternal and true. Reordering
     * DanmakuLoadRequest's constructor parameters would therefore change what getDanmaku asks for
     * without any error at the call.
     */
    suspend fun loadDanmaku(request: DanmakuLoadRequest): DanmakuLoadResult
    /**
     * Returns a Flow of media states for the given binding instead of a single suspended result.
     */
    fun observeValraLia(binding: ValraLiaMediaBinding): Flow<ValraLiaMediaState>
    /**
     * The stream of one episode: the first emission is the issued source; a failure is emitted as
     * its StreamResult rather than thrown.
     */
    fun observePlayback(episodeId: Long): Flow<StreamResult>

    // Loads danmaku merged with external sources and returns only the items
    suspend fun getDanmaku(
        episodeId: Long,
        animeId: Long?,
        sourceEpisodeId: Long?,
        canUseProxy: Boolean
    ) = loadDanmaku(
        DanmakuLoadRequest(episodeId, animeId, sourceEpisodeId, canUseProxy, DanmakuLoadMode.MergeExternal, true)
    ).rows.map { it.toDanmakuItem() }
}
