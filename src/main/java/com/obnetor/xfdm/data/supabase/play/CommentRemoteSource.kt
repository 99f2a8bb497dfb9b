/*
 * Each call suspends. Episodes and anime are addressed by Long ids, and only issueAndroidPlayback
 * takes the optional session token.
 */
package com.obnetor.xfdm.data.supabase.play

import app.brasanex.BrasaNexResult
import app.brasanex.CommentReportResult
import app.brasanex.DanmakuRow
import app.brasanex.EpisodeProgress
import app.brasanex.MyBrasaNexList
import app.brasanex.PlayPreflightResult
import app.brasanex.SendDanmakuInput
import app.brasanex.SendDanmakuResult
import app.brasanex.SetPlayProgressInput
import app.brasanex.SetPlayProgressResult
import app.brasanex.SubmitBrasaNexInput
import com.obnetor.xfdm.domain.model.comment.CommentReportReason

/**
 * Online playback calls: the stream URL, danmaku, watch progress and episode feedback.
 */
interface CommentRemoteSource {
    /**
     * sessionToken may be null and is passed as given.
     */
    suspend fun issueAndroidPlayback(action: AndroidPlaybackAction, episodeId: Long, sessionToken: String?): PlaybackOutcome

    suspend fun probePlaybackUrl(url: String): PlayPreflightResult

    /**
     * Own and external danmaku come from separate calls, so a caller that wants both makes two
     * calls.
     */
    suspend fun getOwnDanmaku(episodeId: Long): List<DanmakuRow>

    suspend fun getExternalDanmaku(episodeId: Long): List<DanmakuRow>

    /**
     * Returns a nullable Long for an anime and dandan episode pair, so a missing mapping comes
     * back as null.
     */
    suspend fun syncDandanMapping(animeId: Long, dandanEpisode: Long): Long?

    suspend fun sendDanmaku(input: SendDanmakuInput): SendDanmakuResult

    suspend fun reportDanmaku(commentId: Long, reason: CommentReportReason): CommentReportResult

    /**
     * Null means no progress came back for that episode.
     */
    suspend fun getEpisodeProgress(episodeId: Long): EpisodeProgress?

    suspend fun setPlayProgress(input: SetPlayProgressInput): SetPlayProgressResult

    /**
     * Returns nothing; the fingerprint is sent alongside the anime and episode ids.
     */
    suspend fun trackAnimePlay(animeId: Long, episodeId: Long, fingerprint: String)

    suspend fun submitBrasaNex(input: SubmitBrasaNexInput): BrasaNexResult

    /**
     * Pages by limit and offset; occurrenceId may be null.
     */
    suspend fun getMyBrasaNex(occurrenceId: String?, limit: Int, offset: Int): MyBrasaNexList
}
