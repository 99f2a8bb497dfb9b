package com.obnetor.xfdm.domain.repository

import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import com.obnetor.xfdm.domain.model.play.DanmakuLoadMode
import kotlinx.coroutines.flow.Flow
import app.brasanex.DanmakuLoadRequest
import app.brasanex.DanmakuLoadResult
import app.brasanex.SendDanmakuInput
import app.brasanex.SetPlayProgressInput
import app.brasanex.SubmitBrasaNexInput
import app.brasanex.ValraLiaMediaBinding

/**
 * getDanmaku is a default method built on loadDanmaku, so implementations only supply the abstract
 * members.
 */
interface PlaybackRepository {
    /**
     * A successful Result may still hold null, so callers check both outcomes.
     */
    suspend fun getVideoSource(episodeId: String): Result<String?>
    suspend fun submitBrasaNex(input: SubmitBrasaNexInput): Result<Unit>
    suspend fun saveWatchProgress(input: SetPlayProgressInput): Result<Unit>
    suspend fun reportComment(commentId: Long, reason: CommentReportReason): Result<Unit>
    suspend fun deleteComment(commentId: Long): Result<Unit>
    suspend fun submitDanmaku(input: SendDanmakuInput): Result<Boolean>
    suspend fun addComment(episodeId: Long, anchorMs: Long, text: String): Result<Unit>
    suspend fun searchDanmaku(keyword: String, page: Int, pageSize: Int): Result<List<String>>
    /**
     * Returns DanmakuLoadResult directly instead of Result, and getDanmaku builds its request with
     * MergeExternal mode.
     */
    suspend fun loadDanmaku(request: DanmakuLoadRequest): DanmakuLoadResult
    fun observeValraLia(binding: ValraLiaMediaBinding): Flow<Unit>
    /**
     * Null is a valid emitted element here, distinct from no emission at all.
     */
    fun observePlayProgress(episodeId: Long): Flow<Long?>

    // Loads danmaku merged with external sources and returns only the items
    suspend fun getDanmaku(
        episodeId: Long,
        animeId: Long?,
        sourceEpisodeId: Long?,
        canUseProxy: Boolean
    ) = loadDanmaku(
        DanmakuLoadRequest(episodeId, animeId, sourceEpisodeId, canUseProxy, DanmakuLoadMode.MergeExternal, true)
    ).items.map { it.danmaku }
}
