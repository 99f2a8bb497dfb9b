/*
 * Drives the danmaku part of the play page by writing into the shared uiState flow, which the view
 * model and UI read. loadDanmaku builds a request key from the episode ids and the
 * external-danmaku switch, skips repeats, and runs a LoadDanmakuTask under a fresh ticket. send
 * reads the composer draft, calls the send use case, and merges a successful row into both the own
 * and display lists. A refused send turns the server's failure code into a gate and a message. The
 * action sheet flow is onHit, then optionally openReportReasons, then report or
 * blockFromActionSheet, and the last two read the sheet from uiState before closing it.
 */
package com.obnetor.xfdm.feature.play

import app.brasanex.CommentReportResult
import app.brasanex.DanmakuRow
import app.brasanex.SendDanmakuInput
import app.brasanex.SendDanmakuResult
import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import com.obnetor.xfdm.domain.model.play.DanmakuMode
import com.obnetor.xfdm.domain.model.play.DanmakuSource
import com.obnetor.xfdm.domain.model.play.SendDanmakuFailureCode
import com.obnetor.xfdm.domain.repository.FavoriteRepository
import com.obnetor.xfdm.domain.usecase.play.ReportCommentUseCase
import com.obnetor.xfdm.domain.usecase.play.LoadDanmakuUseCase
import com.obnetor.xfdm.domain.usecase.play.UpdatePlaybackProgressUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Danmaku of the play page: loading own and external rows, the send composer and its gate, and
 * the report/block sheet with the local filter.
 */
class PlayDanmakuController(
    val uiState: MutableStateFlow<PlayUiState>,
    private val scope: CoroutineScope,
    val getDanmakuUseCase: LoadDanmakuUseCase,
    val loadOfflineDanmakuUseCase: suspend (Long) -> List<DanmakuRow>?,
    private val sendDanmakuUseCase: UpdatePlaybackProgressUseCase,
    private val reportDanmakuUseCase: ReportCommentUseCase,
    val danmakuLocalFilter: FavoriteRepository,
) {
    /**
     * The ticket of the most recent load launched. A new load replaces it before the old job is
     * cancelled, so it always names the newest request.
     */
    internal var activeRequest: DanmakuRequestTicket? = null
    /**
     * Key of a completed load, compared in loadDanmaku to skip repeats; reset clears it so the
     * same episode can load again.
     */
    internal var lastRequestKey: DanmakuRequestKey? = null
    var hiddenDanmakuIds: Set<Long> = emptySet()
        private set
    /**
     * Pre-incremented in loadDanmaku, so the first ticket gets id 1.
     */
    private var nextTicketId = 0L
    private var loadJob: Job? = null
    private var sendJob: Job? = null

    /**
     * Starts once at construction in the controller's scope, before any load is requested.
     */
    init {
        scope.launch { syncHiddenIds(this@PlayDanmakuController) }
    }

    fun setHiddenDanmakuIds(ids: Set<Long>) {
        hiddenDanmakuIds = ids
    }

    /**
     * Loads the episode's danmaku unless the same request already completed. A forced load syncs
     * the external mapping again and may show its outcome as a message.
     */
    fun loadDanmaku(
        episodeId: Long,
        animeId: Long?,
        dandanEpisodeId: Long?,
        dandanSynced: Boolean,
        forceDandanSync: Boolean = false,
        showRefreshFeedback: Boolean = false,
    ) {
        val externalOn = uiState.value.externalDanmakuEnabled
        val key = DanmakuRequestKey(episodeId, animeId, dandanEpisodeId, dandanSynced, externalOn)
        // A repeat of the finished or running request is skipped unless forced. Flipping
        // externalDanmakuEnabled changes the key and so does reload.
        if (!forceDandanSync && (key == lastRequestKey || key == activeRequest?.key)) return
        val ticket = DanmakuRequestTicket(++nextTicketId, key)
        activeRequest = ticket
        loadJob?.cancel()
        loadJob = scope.launch {
            LoadDanmakuTask(
                controller = this@PlayDanmakuController,
                ticket = ticket,
                episodeId = episodeId,
                animeId = animeId,
                dandanEpisodeId = dandanEpisodeId,
                externalOn = externalOn,
                forceDandanSync = forceDandanSync,
                key = key,
                dandanSynced = dandanSynced,
                showRefreshFeedback = showRefreshFeedback,
            ).run()
        }
    }

    /** Drops the rows of the previous episode and any request still running for it. */
    fun reset() {
        // The send job is left running. Its result is only merged into the list if the episode id
        // still matches.
        loadJob?.cancel()
        activeRequest = null
        lastRequestKey = null
        uiState.update { it.copy(danmaku = PlayDanmakuUiState(), danmakuActionSheet = null) }
    }

    /**
     * Only a signed-in user may send; the server reports the other gates when a send is refused.
     */
    fun refreshDanmakuSendGate() {
        // Only sign-in is checked here. For example, a signed-in user gets block = null and may
        // try a send that the server then refuses with a gate code.
        uiState.update {
            it.copy(
                danmakuComposer = it.danmakuComposer.copy(
                    block = if (it.isSignedIn) null else DanmakuGateState.NotSignedIn,
                ),
            )
        }
    }

    fun updateDraft(text: String) {
        // Drafts are cut to the first 100 characters, so pasting 150 characters keeps 100.
        uiState.update { it.copy(danmakuComposer = it.danmakuComposer.copy(draft = text.take(MAX_DANMAKU_LENGTH))) }
    }

    fun setColor(color: String) {
        uiState.update { it.copy(danmakuComposer = it.danmakuComposer.copy(color = color)) }
    }

    fun setMode(mode: DanmakuMode) {
        uiState.update { it.copy(danmakuComposer = it.danmakuComposer.copy(mode = mode)) }
    }

    /** Sends the draft at the given play position; the sent row shows at once. */
    fun send(timeMs: Long) {
        val state = uiState.value
        val composer = state.danmakuComposer
        val content = composer.draft.trim()
        // Blank drafts, a send already marked in the composer, or a still-active job all make this
        // a no-op.
        if (content.isEmpty() || composer.sending || sendJob?.isActive == true) return
        // A known gate stops the send before any request and only shows its message.
        if (composer.block != null) {
            uiState.update { it.copy(message = gateMessage(composer.block)) }
            return
        }
        // Captured so a success arriving after an episode switch is not added to the new episode's
        // rows.
        val episodeId = state.episodeId
        uiState.update { it.copy(danmakuComposer = it.danmakuComposer.copy(sending = true)) }
        sendJob = scope.launch {
            // Any thrown error becomes an Unknown failure, which ends sending and shows the
            // generic message. The position is clamped at 0, so timeMs 12345 sends 12.345 seconds.
            val result = runCatching {
                sendDanmakuUseCase(
                    SendDanmakuInput(
                        episodeId = episodeId,
                        content = content,
                        timeSeconds = timeMs.coerceAtLeast(0L) / 1000f,
                        color = composer.color,
                        mode = composer.mode,
                    ),
                )
            }.getOrElse { SendDanmakuResult.SendDanmakuFailure(SendDanmakuFailureCode.Unknown, null, null, null) }
            uiState.update { current ->
                when (result) {
                    is SendDanmakuResult.SendDanmakuSuccess -> {
                        val row = result.danmaku.withSource(DanmakuSource.Own)
                        // The row goes into own and into display, re-sorted, only while the same
                        // episode is shown. Either way the draft clears and the spinner stops.
                        val danmaku = if (current.episodeId == episodeId) {
                            current.danmaku.copy(
                                own = current.danmaku.own + row,
                                display = (current.danmaku.display + row).sortDanmaku(),
                            )
                        } else {
                            current.danmaku
                        }
                        current.copy(
                            danmaku = danmaku,
                            danmakuComposer = current.danmakuComposer.copy(draft = "", sending = false),
                            message = "弹幕已发送",
                        )
                    }
                    is SendDanmakuResult.SendDanmakuFailure -> current.copy(
                        danmakuComposer = current.danmakuComposer.copy(
                            sending = false,
                            block = gateFor(result) ?: current.danmakuComposer.block,
                        ),
                        message = sendFailureMessage(result),
                    )
                }
            }
        }
    }

    /**
     * autoPaused records whether playback was running when the row was hit.
     */
    fun onHit(row: DanmakuRow, playing: Boolean) {
        uiState.update { it.copy(danmakuActionSheet = DanmakuActionSheetUiState(row = row, autoPaused = playing)) }
    }

    /**
     * Has no effect when no sheet is open, because the null sheet stays null.
     */
    fun openReportReasons() {
        uiState.update { state ->
            state.copy(danmakuActionSheet = state.danmakuActionSheet?.copy(stage = DanmakuActionSheetStage.Report))
        }
    }

    fun dismissActionSheet() {
        uiState.update { it.copy(danmakuActionSheet = null) }
    }

    /**
     * Own rows are reported to the server; a report that is accepted, or was already made, hides
     * the row locally. External rows are only hidden locally.
     */
    fun report(reason: CommentReportReason) {
        // The sheet is read before it is dismissed, since dismissing clears it from uiState.
        val sheet = uiState.value.danmakuActionSheet ?: return
        val row = sheet.row
        dismissActionSheet()
        scope.launch {
            // Rows that are not isOwnTimed are never sent to the server; the outcome is only
            // recorded through danmakuLocalFilter.
            if (!sheet.isOwnTimed) {
                danmakuLocalFilter.addFavorite(row.id)
                uiState.update { it.copy(message = "已举报，将不再显示这条弹幕") }
                return@launch
            }
            // A thrown error becomes null and falls through to the generic retry message.
            val result = runCatching { reportDanmakuUseCase(row.id, reason) }.getOrNull()
            val message = when (result) {
                is CommentReportResult.CommentReportSuccess,
                CommentReportResult.CommentAlreadyReported,
                -> {
                    danmakuLocalFilter.addFavorite(row.id)
                    "已举报，将不再显示这条弹幕"
                }
                is CommentReportResult.CommentReportFailure -> result.code.reportErrorMessage(result.retryAfterSeconds)
                null -> "举报失败，请稍后重试"
            }
            uiState.update { it.copy(message = message) }
        }
    }

    /** Blocks the row of the open sheet on this device. */
    fun blockFromActionSheet() {
        val row = uiState.value.danmakuActionSheet?.row ?: return
        dismissActionSheet()
        scope.launch {
            danmakuLocalFilter.removeFavorite(row.id)
            uiState.update { it.copy(message = "已屏蔽这条弹幕") }
        }
    }

    /**
     * A Banned code without expiresAt becomes a Banned gate with an empty expiry string.
     */
    private fun gateFor(result: SendDanmakuResult.SendDanmakuFailure): DanmakuGateState? = when (result.code) {
        SendDanmakuFailureCode.NotSignedIn -> DanmakuGateState.NotSignedIn
        SendDanmakuFailureCode.EmailNotVerified -> DanmakuGateState.EmailNotVerified
        SendDanmakuFailureCode.EtiquetteRequired -> DanmakuGateState.EtiquetteRequired
        SendDanmakuFailureCode.ComprehensiveRequired -> DanmakuGateState.ComprehensiveRequired
        SendDanmakuFailureCode.Banned -> DanmakuGateState.Banned(result.expiresAt.orEmpty(), result.reason)
        else -> null
    }

    private fun sendFailureMessage(result: SendDanmakuResult.SendDanmakuFailure): String =
        gateFor(result)?.let(::gateMessage) ?: when (result.code) {
            // With retryAfterSeconds 5 the text asks to wait 5 seconds; if the value is missing,
            // it says 1.
            SendDanmakuFailureCode.RateLimited -> "发送太频繁，请${result.retryAfterSeconds ?: 1}秒后再试"
            SendDanmakuFailureCode.TooLong -> "弹幕太长了"
            SendDanmakuFailureCode.Invalid -> "弹幕内容无效"
            SendDanmakuFailureCode.NotFound -> "这一集暂时不能发弹幕"
            else -> "弹幕发送失败"
        }

    /**
     * Checking is never set by this controller, but gateMessage still needs text for it.
     */
    private fun gateMessage(gate: DanmakuGateState): String = when (gate) {
        DanmakuGateState.Checking -> "正在检查发送权限"
        DanmakuGateState.NotSignedIn -> "登录后才能发弹幕"
        DanmakuGateState.EmailNotVerified -> "验证邮箱后才能发弹幕"
        DanmakuGateState.EtiquetteRequired -> "通过礼仪考试后才能发弹幕"
        DanmakuGateState.ComprehensiveRequired -> "通过综合考试后才能发弹幕"
        is DanmakuGateState.Banned -> "你已被禁言"
    }

    private companion object {
        const val MAX_DANMAKU_LENGTH = 100
    }
}
