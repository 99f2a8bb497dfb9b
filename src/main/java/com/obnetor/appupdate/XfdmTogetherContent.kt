/*
 * Builds the invite area by getting two view models from Hilt and turning their state flows into
 * lifecycle-aware Compose state. It passes that state, the caller's invite, login and visibility
 * values, and its callbacks to ValraLiaInviteLinkHost. Links reported by the host become toasts
 * through the captured context.
 */
package com.obnetor.appupdate

// The shell's content for the together area: calls ValraLiaInviteLinkHost and the watch-together view models.

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaInviteLinkHost
import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaInvitePreviewViewModel
import com.obnetor.xfdm.feature.play.watchtogether.WatchTogetherUiState
import com.obnetor.xfdm.feature.play.watchtogether.WatchTogetherViewModel

// The invite host and its two view models are only created while an invite id above zero is present.
@Composable
internal fun ValraLiaInviteContent(
    valraLiaInviteCode: String?,
    valraLiaInviteId: Long,
    isLoggedIn: Boolean,
    playPageVisible: Boolean,
    onRequestLogin: () -> Unit,
    onOpenRoomPlayback: (Long, Long) -> Unit,
) {
    val watchTogetherViewModel: WatchTogetherViewModel = hiltViewModel()
    // Collection pauses while the lifecycle is below STARTED, and each new value recomposes this
    // function.
    val watchTogetherState by watchTogetherViewModel.uiState.collectAsStateWithLifecycle()
    // Read during composition so that the toast lambda below can still use it later.
    val localContext = LocalContext.current
    val invitePreviewViewModel: ValraLiaInvitePreviewViewModel = hiltViewModel()
    val invitePreviewState by invitePreviewViewModel.previewState.collectAsStateWithLifecycle()
    // The arguments are positional, so their order must match the host's parameters; the fifth one
    // is a fixed true.
    ValraLiaInviteLinkHost(
        watchTogetherViewModel,
        watchTogetherState,
        valraLiaInviteCode,
        valraLiaInviteId,
        true,
        isLoggedIn,
        playPageVisible,
        invitePreviewState,
        invitePreviewViewModel::previewInvite,
        invitePreviewViewModel::clearPreview,
        onRequestLogin,
        onOpenRoomPlayback,
        { link -> showToast(localContext, link) },
    )
}

/**
 * Returns the current snapshot value; reading it inside composition subscribes that composition to
 * later changes.
 */
fun readWatchTogetherState(state: androidx.compose.runtime.State<WatchTogetherUiState>): WatchTogetherUiState =
    state.value
