/*
 * Loads a watch-together invite preview for an invite code and publishes the result as a state
 * flow for the UI. previewInvite cancels any earlier load, shows loading, then sends a preview
 * action to the repository and maps the outcome to a Ready, Rejected or Unavailable state.
 * fetchCard merges the preview's host and room fields with anime details fetched once under a time
 * limit. clearPreview cancels the pending load and returns to idle.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cast.usecase.ObserveAnimeDetailUseCase
import app.valralia.RoomAction
import app.valralia.RoomOutcome
import app.valralia.WatchInvitePreview
import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError
import com.obnetor.xfdm.domain.repository.AnimeAccess
import com.obnetor.xfdm.domain.repository.SubscriptionRepository
import com.obnetor.xfdm.feature.play.formatEpisodeLabel
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

@HiltViewModel
class ValraLiaInvitePreviewViewModel @Inject constructor(
    private val repository: SubscriptionRepository,
    private val observeAnimeDetail: ObserveAnimeDetailUseCase,
) : ViewModel() {

    private val _state =
        MutableStateFlow<WatchInvitePreviewState>(WatchInvitePreviewState.IdleState)
    val previewState = _state.asStateFlow()

    /**
     * Keeps the latest load so a new preview or clearPreview can cancel it; otherwise an older
     * response could overwrite a newer state.
     */
    private var loadJob: Job? = null

    fun clearPreview() {
        loadJob?.cancel()
        loadJob = null
        _state.value = WatchInvitePreviewState.IdleState
    }

    fun previewInvite(inviteCode: String) {
        loadJob?.cancel()
        _state.value = WatchInvitePreviewState.LoadingState
        loadJob = viewModelScope.launch {
            when (val outcome = repository.subscribe(RoomAction.PreviewInviteAction(inviteCode))) {
                is RoomOutcome.SuccessOutcome -> {
                    val preview = outcome.invitePreview
                    // A successful outcome without a preview is shown as unavailable, not as an
                    // error.
                    _state.value = if (preview == null) {
                        WatchInvitePreviewState.UnavailableState
                    } else {
                        WatchInvitePreviewState.ReadyState(fetchCard(preview))
                    }
                }

                is RoomOutcome.FailureOutcome -> {
                    val error = outcome.error
                    // Only errors in invalidInviteErrors become Rejected and keep the error value;
                    // any other failure collapses to Unavailable and the error is dropped.
                    _state.value = if (error in invalidInviteErrors) {
                        // A rejected outcome may still carry a preview; if it has none, the card
                        // is null.
                        val preview = outcome.invitePreview
                        WatchInvitePreviewState.RejectedState(
                            error = error,
                            card = preview?.let { fetchCard(it) },
                        )
                    } else {
                        WatchInvitePreviewState.UnavailableState
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * Errors that describe the invite or room itself, so the UI can explain the rejection.
         */
        val invalidInviteErrors =
            setOf(
                WatchTogetherError.InviteInvalid,
                WatchTogetherError.InviteExpired,
                WatchTogetherError.RoomClosed,
                WatchTogetherError.RoomExpired,
                WatchTogetherError.RoomFull,
                WatchTogetherError.NotInCohort,
                WatchTogetherError.WatchTogetherDisabled,
            )
    }

    private suspend fun fetchCard(preview: WatchInvitePreview): WatchInvitePreviewCard {
        // Best-effort enrichment with anime title, cover and episode label. The wait for the
        // detail flow is bounded; a timeout or failure leaves those fields empty.
        val anime =
            try {
                // Takes only the first emission and waits at most 3000 ms; on timeout this yields
                // null.
                withTimeoutOrNull(3_000L) {
                    observeAnimeDetail.observeAnimeDetail(preview.animeId).first()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            } as? AnimeAccess.Content
        val detail = anime?.payload?.anime
        // The label comes from the first distinct episode whose id matches the preview's; if none
        // matches, it is null.
        val episodeLabel = anime?.payload
            ?.distinctEpisodes
            ?.firstOrNull { it.episodeId == preview.episodeId }
            ?.formatEpisodeLabel(withPrefix = true)
        return WatchInvitePreviewCard(
            hostName = preview.host?.displayName,
            hostAvatarUrl = preview.host?.avatarUrl,
            animeTitle = detail?.title?.takeIf { it.isNotBlank() },
            coverUrl = detail?.coverUrl,
            episodeLabel = episodeLabel,
            transport = preview.transport,
            memberCount = preview.memberCount,
            maxMembers = preview.maxMembers,
            inviteExpiresAt = preview.inviteExpiresAt,
            selfIsMember = preview.selfIsMember,
            memberAvatarUrls = preview.memberAvatarUrls,
        )
    }
}
