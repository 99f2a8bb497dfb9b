package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError

sealed interface WatchInvitePreviewState {
    data object Idle : WatchInvitePreviewState
    data object Loading : WatchInvitePreviewState
    data class Ready(val card: WatchInvitePreviewCard) : WatchInvitePreviewState
    /**
     * Rejected keeps an optional card so the error can be shown with or without preview details.
     */
    data class Rejected(
        val error: WatchTogetherError,
        val card: WatchInvitePreviewCard?,
    ) : WatchInvitePreviewState

    data object Unavailable : WatchInvitePreviewState
}
