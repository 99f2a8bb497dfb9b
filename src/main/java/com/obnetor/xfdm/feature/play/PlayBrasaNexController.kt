/*
 * Drives the episode feedback sheet on the play screen. It covers choosing a reason, checking the
 * stream for unplayable reports, sending the report through a use case and reacting to the result.
 * Every visible effect goes through the shared uiState flow. Private fields hold the running jobs,
 * the key of the last submitted content and a reroute draft that is mirrored into
 * rerouteDraftStore. A usual path is chooseReason, an optional preflight, then onSheetOpened,
 * which builds the input in submit and hands it to launchSubmit. A SuggestProductFeedback result
 * saves a draft that restoreDraft and resumeDraftSubmit later send with the Confirmed route mode.
 * Coroutine results are dropped when the sheet has since closed or its reason or episode changed.
 */
package com.obnetor.xfdm.feature.play

import app.brasanex.BrasaNexResult
import app.brasanex.PlayPreflightResult
import app.brasanex.StreamResult
import app.brasanex.SubmitBrasaNexInput
import app.feedback.ProductFeedbackEpisodeRefs
import com.obnetor.xfdm.core.media.player.PlaybackFeedbackDiagnosticsCollector
import com.obnetor.xfdm.domain.model.feedback.FeedbackRouteMode
import com.obnetor.xfdm.domain.model.play.BrasaNexDanmakuSymptom
import com.obnetor.xfdm.domain.model.play.BrasaNexErrorCode
import com.obnetor.xfdm.domain.model.play.BrasaNexPlaybackMode
import com.obnetor.xfdm.domain.model.play.BrasaNexReason
import com.obnetor.xfdm.domain.model.play.PlayPreflightVerdict
import com.obnetor.xfdm.domain.usecase.play.LoadPlaybackUseCase
import com.obnetor.xfdm.domain.usecase.play.GetMyPlaybackReportsUseCase
import com.obnetor.xfdm.domain.usecase.play.SubmitPlaybackFeedbackUseCase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.Instant
import java.util.UUID

/**
 * Reason/preflight/draft/submit orchestration for episode feedback on the play screen.
 */
class PlayBrasaNexController(
    private val uiState: MutableStateFlow<PlayUiState>,
    private val scope: CoroutineScope,
    private val submitBrasaNex: SubmitPlaybackFeedbackUseCase,
    private val getMyBrasaNex: GetMyPlaybackReportsUseCase,
    private val probePlaybackUrl: LoadPlaybackUseCase,
    private val diagnosticsCollector: PlaybackFeedbackDiagnosticsCollector,
    private val clientVersion: () -> String?,
    private val clock: () -> Instant = { Instant.now() },
    private val newSubmissionId: () -> String = { UUID.randomUUID().toString() },
    private val castingActive: () -> Boolean = { false },
    private val rerouteDraftStore: PlaybackStore = InMemoryDanmakuPayloadStore(),
) {
    // At most one preflight is tracked; each start cancels the previous job before launching the
    // next.
    private var preflightJob: Job? = null
    // Holds the fetch of the user's own reports started by refreshMyProgress; cancelled there and
    // in cancelJobsAndReset.
    private var progressJob: Job? = null
    // Checked with isActive by onSheetOpened and resumeDraftSubmit so a second submission is not
    // launched while one is running.
    private var submitJob: Job? = null
    // Content key of the last submission, compared by data-class equality in submit to decide
    // whether the submission id is reused; reset to null wherever a fresh id is issued or a
    // submission ends.
    private var lastSubmitPayload: SubmitPayload? = null
    // In-memory copy of the reroute draft, set by restoreDraft and the SuggestProductFeedback
    // branch and read only by resumeDraftSubmit.
    private var draft: SubmitBrasaNexInput? = null

    // A stored draft is applied only to its own episode; a draft for another episode is wiped from
    // memory and store. If the sheet is already visible nothing changes, so an open sheet is not
    // overwritten.
    fun restoreDraft(episodeId: Long) {
        val stored = rerouteDraftStore.load() ?: return
        if (stored.episodeId != episodeId) {
            clearDraft()
            return
        }
        val sheetVisible = uiState.value.brasaNex.visible
        if (sheetVisible) return
        draft = stored
        // Rebuilding the key from the draft lets a later submit of identical content reuse the
        // stored clientSubmissionId instead of minting a new one.
        lastSubmitPayload = SubmitPayload(
            episodeId = stored.episodeId,
            reason = stored.reason,
            description = stored.description,
            playerCode = stored.playerCode,
            isHls = stored.isHls,
            followUpOf = stored.followUpOf,
        )
        // The sheet's description is a non-null string, so a null draft description becomes empty
        // text.
        val draftText = stored.description.orEmpty()
        // Replaces the whole sheet state, so fields not listed fall back to BrasaNexUiState's
        // defaults, and rerouteSuggested true reopens the sheet in its reroute prompt.
        uiState.update {
            it.copy(
                brasaNex = BrasaNexUiState(
                    visible = true,
                    selectedReason = stored.reason,
                    description = draftText,
                    clientSubmissionId = stored.clientSubmissionId,
                    followUpOf = stored.followUpOf,
                    rerouteSuggested = true,
                ),
            )
        }
    }

    fun chooseReason(reason: BrasaNexReason) {
        val playback = uiState.value.staleUpdate
        // StaleUpdate is refused while remainingDays is above zero, e.g. 3, and the call then
        // changes nothing.
        if (reason == BrasaNexReason.StaleUpdate && playback.remainingDays > 0) {
            return
        }
        // A new pick drops any saved reroute draft and cancels a preflight started for an earlier
        // pick.
        clearDraft()
        preflightJob?.cancel()
        // Only Unplayable shows Checking, so the sheet shows a check in progress until the
        // launched preflight writes its result.
        val preflightState = if (reason == BrasaNexReason.Unplayable) {
            BrasaNexPreflight.Checking
        } else {
            BrasaNexPreflight.Idle
        }
        // Each pick gets a fresh submission id and clears known-issue, reroute and error state
        // left from an earlier attempt.
        uiState.update {
            it.copy(
                brasaNex = it.brasaNex.copy(
                    selectedReason = reason,
                    preflight = preflightState,
                    clientSubmissionId = newSubmissionId(),
                    knownIssue = null,
                    rerouteSuggested = false,
                    errorMessage = null,
                ),
            )
        }
        // With no previous key, the next submit takes the third branch there and uses the id just
        // issued.
        lastSubmitPayload = null
        if (reason == BrasaNexReason.Unplayable) {
            startBrasaNexPreflight()
        }
    }

    // The state is snapshotted before launching, so the check runs against the source and URL
    // present at call time.
    fun startBrasaNexPreflight() {
        val snapshot = uiState.value
        preflightJob?.cancel()
        preflightJob = scope.launch {
            val result = runPreflight(snapshot)
            // A result is applied only while the sheet is open with Unplayable selected, so a late
            // result cannot overwrite another reason.
            uiState.update { current ->
                if (!current.brasaNex.visible ||
                    current.brasaNex.selectedReason != BrasaNexReason.Unplayable
                ) {
                    return@update current
                }
                current.copy(
                    brasaNex = current.brasaNex.copy(
                        preflight = BrasaNexPreflight.Checked(result),
                    ),
                )
            }
        }
    }

    /** Maps the current stream state to a preflight verdict, probing the stream URL when a source is ready. */
    private suspend fun runPreflight(state: PlayUiState): PlayPreflightResult {
        // A null playbackSource means the stream has not resolved yet.
        val source = state.playbackSource ?: return PlayPreflightResult(PlayPreflightVerdict.StillLoading)
        return when (source) {
            StreamResult.NotFound -> PlayPreflightResult(PlayPreflightVerdict.NoSource)
            is StreamResult.RateLimited -> PlayPreflightResult(PlayPreflightVerdict.RateLimited)
            StreamResult.Forbidden -> PlayPreflightResult(PlayPreflightVerdict.Forbidden)
            is StreamResult.Ready -> {
                // A Ready source still needs a non-blank mediaUrl to be probed; without one the
                // verdict is NoSource, as for NotFound.
                val url = state.mediaUrl
                if (!url.isNullOrBlank()) {
                    // The probe's result is returned as the verdict as it stands.
                    probePlaybackUrl(url)
                } else {
                    PlayPreflightResult(PlayPreflightVerdict.NoSource)
                }
            }
            else -> PlayPreflightResult(PlayPreflightVerdict.Error)
        }
    }

    // Acts as the entry point for sending the report: it checks sign-in, reason availability and
    // sheet mode, then calls submit.
    fun onSheetOpened() {
        val state = uiState.value
        // Calls are ignored while a submission is in flight, whether shown by the UI flag or by
        // the job.
        if (state.brasaNex.submitting || submitJob?.isActive == true) return
        if (!state.isSignedIn) {
            // Signed-out users get the same message as a NotSignedIn result and nothing is sent.
            uiState.update { it.copy(message = "登录后才能反馈问题") }
            return
        }
        // Repeats the StaleUpdate check from chooseReason because remainingDays may have changed
        // since the reason was picked.
        val playback = state.staleUpdate
        if (state.brasaNex.selectedReason == BrasaNexReason.StaleUpdate &&
            playback.remainingDays > 0
        ) {
            uiState.update {
                it.copy(
                    brasaNex = it.brasaNex.copy(
                        errorMessage = "该原因暂不可用，请换一个",
                    ),
                )
            }
            return
        }
        // While a known issue or a reroute suggestion is shown this path sends nothing;
        // applyReroute, renewSubmissionId or resumeDraftSubmit move the sheet on.
        if (state.brasaNex.knownIssue != null || state.brasaNex.rerouteSuggested) {
            return
        }
        // Blank remarks are sent as null, e.g. "  " becomes null while " slow " becomes "slow".
        val remark = state.brasaNex.description.trim().ifBlank { null }
        submit(remark = remark)
    }

    fun setRemark(remark: String) {
        uiState.update {
            // Caps the remark at 200 characters, so 250 typed characters keep the first 200; any
            // edit also clears a shown error.
            it.copy(brasaNex = it.brasaNex.copy(description = remark.take(200), errorMessage = null))
        }
    }

    fun setPlaybackMode(playbackMode: BrasaNexPlaybackMode) {
        // The mode is kept in the collector; submit resolves its own mode with resolvePlaybackMode
        // instead of reading this one.
        diagnosticsCollector.setPlaybackMode(playbackMode)
    }

    fun recordPlayback(
        episodeId: Long,
        playerCode: String?,
        isHls: Boolean?,
        playbackMode: BrasaNexPlaybackMode,
    ) {
        diagnosticsCollector.recordPlayback(episodeId, playerCode, isHls, playbackMode)
    }

    fun reportPlayback(playerCode: String?, isHls: Boolean?) {
        diagnosticsCollector.reportPlayback(playerCode, isHls)
    }

    fun clearDiagnosticsLog() {
        diagnosticsCollector.clearLog()
    }

    // Both copies are cleared so restoreDraft cannot bring the draft back later.
    fun clearDraft() {
        draft = null
        rerouteDraftStore.clear()
    }

    // Cancels all three jobs and returns the sheet to a default state; a cancelled submit rethrows
    // in launchSubmit and so writes no result.
    fun cancelJobsAndReset() {
        preflightJob?.cancel()
        progressJob?.cancel()
        submitJob?.cancel()
        lastSubmitPayload = null
        clearDraft()
        uiState.update { it.copy(brasaNex = BrasaNexUiState()) }
    }

    // Leaves visible and the other sheet fields untouched; only the draft, the reroute flag and
    // the error are cleared.
    fun dismissSheet() {
        clearDraft()
        uiState.update {
            it.copy(
                brasaNex = it.brasaNex.copy(
                    rerouteSuggested = false,
                    errorMessage = null,
                ),
            )
        }
    }

    /** Resume a persisted draft submission as a confirmed reroute (single-flight). */
    fun resumeDraftSubmit() {
        val pendingDraft = draft ?: return
        val q = uiState.value.brasaNex
        // Requires an open, idle sheet so a draft is never sent behind a closed sheet or twice at
        // once.
        if (!q.visible || q.submitting) return
        if (submitJob?.isActive == true) return
        if (!uiState.value.isSignedIn) {
            uiState.update { it.copy(message = "登录后才能反馈问题") }
            return
        }
        // The draft was saved with Check; Confirmed makes launchSubmit keep rerouteSuggested on a
        // generic failure so the user can try again.
        val input = pendingDraft.copy(routeMode = FeedbackRouteMode.Confirmed)
        launchSubmit(input)
    }

    private fun submit(remark: String?) {
        val state = uiState.value
        val reason = state.brasaNex.selectedReason
        val episodeId = state.episodeId
        // Falls back to a fresh id when the sheet holds none, e.g. after a reset.
        val requestedId = state.brasaNex.clientSubmissionId ?: newSubmissionId()
        // Diagnostics recorded for this episode take priority over the player code and HLS flag in
        // the UI state.
        val diagnostics = diagnosticsCollector.diagnosticsFor(episodeId)
        val playerCode = diagnostics?.playerCode ?: state.playerCode
        val isHls = diagnostics?.isHls ?: state.isHls
        val playbackMode = resolvePlaybackMode(state)
        val incident = BrasaNexMapper.toIssueState(state.brasaNex.preflight)
        val previewPayload = diagnosticsCollector.buildDiagnostics(
            episodeId = episodeId,
            preflight = incident,
            danmakuOutcome = if (reason == BrasaNexReason.NoDanmaku) {
                BrasaNexDanmakuSymptom.Missing
            } else {
                null
            },
        )
        val payloadKey = SubmitPayload(
            episodeId = episodeId,
            reason = reason,
            description = remark,
            playerCode = playerCode,
            isHls = isHls,
            followUpOf = state.brasaNex.followUpOf,
        )
        // The submission id is reused only when the same payload is retried.
        val submissionId = if (lastSubmitPayload == payloadKey) {
            requestedId
        } else if (lastSubmitPayload != null || state.brasaNex.clientSubmissionId == null) {
            newSubmissionId()
        } else {
            requestedId
        }
        // Stored before launching so a retry compares against this attempt even if it fails.
        lastSubmitPayload = payloadKey

        val input = SubmitBrasaNexInput(
            episodeId = episodeId,
            reason = reason,
            description = remark,
            clientSubmissionId = submissionId,
            occurredAt = diagnostics?.occurredAt ?: clock(),
            clientPlatform = "android",
            clientVersion = clientVersion().takeIf { !it.isNullOrBlank() },
            playerCode = playerCode,
            isHls = isHls,
            diagnostics = previewPayload?.copy(playbackMode = playbackMode),
            followUpOf = payloadKey.followUpOf,
            routeMode = FeedbackRouteMode.Check,
        )
        launchSubmit(input)
    }

    // Precedence is casting, then an offline plan on a Ready source, then any media URL, else
    // Unknown; e.g. casting with an offline plan still yields Cast.
    fun resolvePlaybackMode(state: PlayUiState): BrasaNexPlaybackMode {
        if (castingActive()) {
            return BrasaNexPlaybackMode.Cast
        }
        val source = state.playbackSource
        if (source is StreamResult.Ready && source.offlinePlaybackPlan != null) {
            return BrasaNexPlaybackMode.Offline
        }
        if (state.mediaUrl != null) {
            return BrasaNexPlaybackMode.Online
        }
        return BrasaNexPlaybackMode.Unknown
    }

    // Works only when the loaded progress card allows follow-up and its issue is settled; the next
    // submit then links to that occurrence under a fresh id.
    fun applyReroute() {
        val progress = uiState.value.brasaNex.progressCard
            ?.takeIf { it.canFollowUp && BrasaNexMapper.isSettled(it.issueStatus) }
            ?: return
        uiState.update {
            it.copy(
                brasaNex = it.brasaNex.copy(
                    clientSubmissionId = newSubmissionId(),
                    followUpOf = progress.occurrenceId,
                    knownIssue = null,
                    errorMessage = null,
                ),
            )
        }
        // Cleared so the new id is used, not swapped for another by the key comparison.
        lastSubmitPayload = null
    }

    // Starts a new attempt under a fresh id and clears a shown known issue, so onSheetOpened can
    // submit again unless a reroute is suggested.
    fun renewSubmissionId() {
        uiState.update {
            it.copy(
                brasaNex = it.brasaNex.copy(
                    clientSubmissionId = newSubmissionId(),
                    knownIssue = null,
                    errorMessage = null,
                ),
            )
        }
        lastSubmitPayload = null
    }

    // Builds the request for general product feedback from the current sheet, then resets the
    // whole sheet and its jobs.
    fun finishSubmit(): PlayProductFeedbackRequest {
        val state = uiState.value
        // Non-positive ids, e.g. 0, become null and the collector is then not asked for a player
        // code.
        val episodeId = state.episodeId.takeIf { it > 0L }
        val playerCode = if (episodeId != null) {
            diagnosticsCollector.diagnosticsFor(episodeId)?.playerCode ?: state.playerCode
        } else {
            state.playerCode
        }
        val feedbackRefs = ProductFeedbackEpisodeRefs(
            animeId = state.animeId.takeIf { it > 0L },
            episodeId = episodeId,
            playerCode = playerCode,
        ).normalize()
        // The description is read before cancelJobsAndReset clears it.
        val message = state.brasaNex.description.trim()
        val payload = PlayProductFeedbackRequest(
            episodeRefs = feedbackRefs,
            detailsDraft = message,
        )
        cancelJobsAndReset()
        return payload
    }

    private fun launchSubmit(input: SubmitBrasaNexInput) {
        val isConfirmedReroute = input.routeMode == FeedbackRouteMode.Confirmed
        submitJob = scope.launch {
            // Records the id actually sent, which may differ from the one the sheet held before
            // submit.
            uiState.update {
                it.copy(
                    brasaNex = it.brasaNex.copy(
                        submitting = true,
                        errorMessage = null,
                        knownIssue = null,
                        clientSubmissionId = input.clientSubmissionId,
                    ),
                )
            }
            // Any exception from the use case other than cancellation becomes an Unknown failure,
            // so the sheet always leaves the submitting state.
            val result = try {
                submitBrasaNex(input)
            } catch (e: CancellationException) {
                // Rethrown so a cancelled job ends quietly instead of showing a failure.
                throw e
            } catch (_: Throwable) {
                BrasaNexResult.Failure(BrasaNexErrorCode.Unknown)
            }
            when (result) {
                is BrasaNexResult.Received -> {
                    // Success resets the sheet and shows a confirmation message.
                    lastSubmitPayload = null
                    clearDraft()
                    uiState.update {
                        it.copy(
                            brasaNex = BrasaNexUiState(),
                            message = "已收到",
                        )
                    }
                }
                is BrasaNexResult.KnownIssue -> {
                    // The sheet stays open showing the incident; onSheetOpened refuses to submit
                    // while knownIssue is set.
                    clearDraft()
                    uiState.update {
                        it.copy(
                            brasaNex = it.brasaNex.copy(
                                submitting = false,
                                knownIssue = result.incident,
                                rerouteSuggested = false,
                                errorMessage = null,
                            ),
                        )
                    }
                }
                is BrasaNexResult.SuggestProductFeedback -> {
                    // Saved with Check; resumeDraftSubmit turns it to Confirmed when the user
                    // confirms.
                    val rerouteInput = input.copy(routeMode = FeedbackRouteMode.Check)
                    draft = rerouteInput
                    rerouteDraftStore.save(rerouteInput)
                    uiState.update {
                        it.copy(
                            brasaNex = it.brasaNex.copy(
                                submitting = false,
                                rerouteSuggested = true,
                                errorMessage = null,
                            ),
                        )
                    }
                }
                is BrasaNexResult.Failure -> when (result.code) {
                    // Handled like success: the sheet resets and a message is shown.
                    BrasaNexErrorCode.AlreadySubmitted -> {
                        lastSubmitPayload = null
                        clearDraft()
                        uiState.update {
                            it.copy(
                                brasaNex = BrasaNexUiState(),
                                message = "已记录受影响情况",
                            )
                        }
                    }
                    // Closes the sheet with the sign-in message but leaves lastSubmitPayload, so
                    // an identical retry can reuse the id.
                    BrasaNexErrorCode.NotSignedIn -> {
                        clearDraft()
                        uiState.update {
                            it.copy(
                                brasaNex = BrasaNexUiState(),
                                message = "登录后才能反馈问题",
                            )
                        }
                    }
                    else -> uiState.update {
                        // The message comes from the error code and its retry delay;
                        // rerouteSuggested survives only for a confirmed reroute.
                        it.copy(
                            brasaNex = it.brasaNex.copy(
                                submitting = false,
                                errorMessage = result.code.feedbackErrorMessage(result.retryAfterSeconds),
                                rerouteSuggested = if (isConfirmedReroute) {
                                    it.brasaNex.rerouteSuggested
                                } else {
                                    false
                                },
                            ),
                        )
                    }
                }
            }
        }
    }

    fun reportUnplayable() {
        val state = uiState.value
        // The collector is always told, even when no sheet is open; the preflight reruns only for
        // an open Unplayable sheet.
        diagnosticsCollector.reportPlayback(state.playerCode, state.isHls)
        if (state.brasaNex.visible &&
            state.brasaNex.selectedReason == BrasaNexReason.Unplayable
        ) {
            uiState.update {
                it.copy(
                    brasaNex = it.brasaNex.copy(
                        preflight = BrasaNexPreflight.Checking,
                        errorMessage = null,
                    ),
                )
            }
            startBrasaNexPreflight()
        }
    }

    // Opens a fresh sheet already set to Unplayable, then runs the preflight and loads the user's
    // report progress side by side.
    fun requestReroute() {
        val state = uiState.value
        if (!state.isSignedIn) {
            uiState.update { it.copy(message = "登录后才能反馈问题") }
            return
        }
        preflightJob?.cancel()
        // A loaded progress card is kept only for the same episode; followUpOf is set only if that
        // card is also settled and open to follow-up.
        val loaded = state.brasaNex.progressCard
            ?.takeIf { it.episodeId == state.episodeId }
        val settled = loaded
            ?.takeIf { it.canFollowUp && BrasaNexMapper.isSettled(it.issueStatus) }
        uiState.update {
            it.copy(
                brasaNex = BrasaNexUiState(
                    visible = true,
                    selectedReason = BrasaNexReason.Unplayable,
                    preflight = BrasaNexPreflight.Checking,
                    clientSubmissionId = newSubmissionId(),
                    followUpOf = settled?.occurrenceId,
                    progressCard = loaded,
                ),
            )
        }
        startBrasaNexPreflight()
        refreshMyProgress()
    }

    private fun refreshMyProgress() {
        val episodeId = uiState.value.episodeId
        progressJob?.cancel()
        progressJob = scope.launch {
            // A failed or null fetch leaves the state unchanged.
            val page = runCatching {
                getMyBrasaNex()
            }.getOrNull() ?: return@launch
            // The first report for this episode is used; with none, progressCard becomes null.
            val loaded = page.items.firstOrNull { it.episodeId == episodeId }
            uiState.update { current ->
                if (!current.brasaNex.visible || current.episodeId != episodeId) {
                    return@update current
                }
                val settled = loaded
                    ?.takeIf { it.canFollowUp && BrasaNexMapper.isSettled(it.issueStatus) }
                current.copy(
                    brasaNex = current.brasaNex.copy(
                        followUpOf = settled?.occurrenceId ?: current.brasaNex.followUpOf,
                        progressCard = loaded,
                    ),
                )
            }
        }
    }

    // Content key for reusing ids: it leaves out diagnostics, time and id, so a retry of the same
    // text and player data compares equal.
    private data class SubmitPayload(
        val episodeId: Long,
        val reason: BrasaNexReason,
        val description: String?,
        val playerCode: String?,
        val isHls: Boolean?,
        val followUpOf: String?,
    )
}
