/*
 * Models the stages of an invite preview as a sealed set of five states, so an exhaustive when
 * must cover each.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError

sealed interface WatchInvitePreviewState {
    data object IdleState : WatchInvitePreviewState
    data object LoadingState : WatchInvitePreviewState
    data class ReadyState(val card: WatchInvitePreviewCard) : WatchInvitePreviewState
    /**
     * A card may still accompany the error.
     */
    data class RejectedState(
        val error: WatchTogetherError,
        val card: WatchInvitePreviewCard?,
    ) : WatchInvitePreviewState

    data object UnavailableState : WatchInvitePreviewState
}
