/*
 * Handles an incoming watch-together invite link in Compose. Each new positive request key
 * normalizes the code and leads to one of three outcomes: a message, reopening the current room's
 * playback, or a confirmation dialog with a preview. Confirming joins through the view model when
 * signed in; otherwise it marks the invite as awaiting login, so a later sign-in joins
 * automatically. Four remembered states (pending code, dialog visibility, awaiting login and
 * joining) link the effects and dialogs. Joining stays true until an effect sees an opened room or
 * a settled notice, and then clears it along with the pending code.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.obnetor.xfdm.core.ui.component.XfdmDialog
import java.time.Instant
import app.valralia.InviteCodeNormalizer
import app.valralia.ValraLiaState

/**
 * requestKey works as a trigger: each new positive value handles rawInviteCode once, and zero or
 * negative values do nothing.
 */
@Composable
fun ValraLiaInviteLinkHost(
    viewModel: WatchTogetherViewModel,
    state: WatchTogetherUiState,
    rawInviteCode: String?,
    requestKey: Long,
    enabled: Boolean,
    isSignedIn: Boolean,
    playPageVisible: Boolean,
    preview: WatchInvitePreviewState,
    onLoadPreview: (String) -> Unit,
    onClearPreview: () -> Unit,
    onRequestLogin: () -> Unit,
    onOpenRoomPlayback: (Long, Long) -> Unit,
    onShowMessage: (String) -> Unit,
    now: () -> Instant = { Instant.now() },
) {
    // Holds the invite waiting for confirmation or a join result; while it is null, both dialogs
    // stay hidden.
    val pendingCode = remember { mutableStateOf<String?>(null) }
    val confirmVisible = remember { mutableStateOf(false) }
    val awaitingLogin = remember { mutableStateOf(false) }
    val joining = remember { mutableStateOf(false) }
    // Lets the effects and helpers read the current state instead of the value captured when an
    // effect started.
    val latestState = rememberUpdatedState(state)

    LaunchedEffect(requestKey) {
        if (requestKey <= 0L) return@LaunchedEffect
        when (
            val action = resolveInviteAction(
                isFeatureEnabled = enabled,
                inviteCode = rawInviteCode?.let { InviteCodeNormalizer.normalize(it) },
                hasRoom = latestState.value.hasRoom(),
            )
        ) {
            JoinResult.Disabled -> onShowMessage("一起看暂未开放")
            JoinResult.Invalid -> onShowMessage("邀请链接无效")
            JoinResult.AlreadyInRoom -> {
                onShowMessage("你已在一起看房间中，退出后再加入新的房间")
                // The return value is ignored here; when the room snapshot is not open, only the
                // message appears.
                openPlaybackIfReady(onOpenRoomPlayback, latestState)
            }
            is JoinResult.Confirm -> {
                updatePendingCode(pendingCode, action.code)
                // Clears any earlier login wait, so a new invite cannot be auto-joined before the
                // user confirms it.
                awaitingLogin.value = false
                updateConfirmVisible(confirmVisible, true)
                // The preview loads only when signed in; otherwise it is cleared, so a preview
                // left from an earlier invite is not shown.
                if (isSignedIn) {
                    onLoadPreview(action.code)
                } else {
                    onClearPreview()
                }
            }
        }
    }

    // Joins automatically once the user has signed in after confirming the invite.
    LaunchedEffect(isSignedIn, checkAwaitingLogin(awaitingLogin)) {
        // Keyed on sign-in and the awaiting flag, so it reruns when login completes after
        // confirmation. Clearing the flag before submitting makes the join happen once.
        val inviteCode = readPendingCode(pendingCode)
        if (isSignedIn && checkAwaitingLogin(awaitingLogin) && inviteCode != null) {
            updateAwaitingLogin(awaitingLogin, false)
            submitPendingCode(viewModel, joining, inviteCode)
        }
    }

    LaunchedEffect(state.hasRoom(), checkJoining(joining)) {
        // Finishes a join only if playback could actually be opened. A room whose snapshot is not
        // open keeps joining true until a later change reruns this effect.
        if (checkJoining(joining) &&
            state.hasRoom() &&
            tryOpenPlayback(onOpenRoomPlayback, latestState)
        ) {
            updateJoining(joining, false)
            updatePendingCode(pendingCode, null)
            onShowMessage("已加入一起看")
        }
    }

    // A join that ended without entering a room reports its notice.
    LaunchedEffect(state.pending, state.notice, checkJoining(joining)) {
        // Treats the join as failed only when nothing is pending and no room exists. Without a
        // notice it waits. When the play page is visible, the notice and status are left in place.
        if (checkJoining(joining) && state.pending == null && !state.hasRoom()) {
            val notice = state.notice ?: return@LaunchedEffect
            updateJoining(joining, false)
            updatePendingCode(pendingCode, null)
            if (!playPageVisible) {
                onShowMessage(noticeMessage(notice))
                viewModel.clearStatus()
            }
        }
    }

    // Read during composition, so both dialogs recompose when the pending code changes.
    val displayedPendingInviteCode = readPendingCode(pendingCode)

    fun dismissInviteConfirmation() {
        updateConfirmVisible(confirmVisible, false)
        updatePendingCode(pendingCode, null)
        onClearPreview()
    }

    val previewReject = preview as? WatchInvitePreviewState.RejectedState
    // A rejection where isRoomFull() is true falls through to the ticket dialog instead of this
    // error dialog.
    if (previewReject != null && !preview.isRoomFull()) {
        XfdmDialog(
            visible = confirmVisible.value && displayedPendingInviteCode != null,
            modifier = Modifier.testTag("watch-room-invite-link-dialog"),
            title = "无法加入一起看",
            text = errorMessage(previewReject.error),
            confirmText = "知道了",
            onDismissRequest = { dismissInviteConfirmation() },
            onConfirm = { dismissInviteConfirmation() },
        )
        // Skips the ticket dialog for this composition while the error dialog is in charge.
        return
    }

    ValraLiaInviteTicketDialog(
        state = preview,
        inviteCode = displayedPendingInviteCode.orEmpty(),
        visible = confirmVisible.value && displayedPendingInviteCode != null,
        now = now(),
        onConfirm = {
            updateConfirmVisible(confirmVisible, false)
            onClearPreview()
            val code = readPendingCode(pendingCode)
            if (code != null) {
                // Uses isSignedIn from the composition that built this lambda.
                if (isSignedIn) {
                    submitInviteCode(viewModel, joining, code)
                } else {
                    updateAwaitingLogin(awaitingLogin, true)
                    onShowMessage("登录后会自动加入一起看")
                    onRequestLogin()
                }
            }
        },
        onCancel = { dismissInviteConfirmation() },
        modifier = Modifier.testTag("watch-room-invite-link-dialog"),
        selfAvatarUrl = state.roster?.avatarUrl,
    )
}

// Decides how an incoming invite link is handled.
internal fun resolveInviteAction(
    isFeatureEnabled: Boolean,
    inviteCode: String?,
    hasRoom: Boolean,
): JoinResult = when {
    // Order matters: a disabled feature wins over a null code, and a null code wins over an
    // existing room.
    !isFeatureEnabled -> JoinResult.Disabled
    inviteCode == null -> JoinResult.Invalid
    hasRoom -> JoinResult.AlreadyInRoom
    else -> JoinResult.Confirm(inviteCode)
}

private fun submitInviteCode(
    viewModel: WatchTogetherViewModel,
    joining: MutableState<Boolean>,
    code: String,
) {
    // Setting the flag before join() lets both result effects recognize the outcome as belonging
    // to this join.
    updateJoining(joining, true)
    viewModel.join(code)
}

// Opens the episode the room is playing; returns false when there is none.
private fun openPlaybackIfReady(
    onOpenRoomPlayback: (Long, Long) -> Unit,
    latestState: State<WatchTogetherUiState>,
): Boolean {
    // Returns false when there is no room or its snapshot is not ValraLiaOpen.
    val playback = latestState.value.room?.snapshot as? ValraLiaState.ValraLiaOpen ?: return false
    onOpenRoomPlayback(playback.animeId, playback.episodeId)
    return true
}

private fun submitPendingCode(
    viewModel: WatchTogetherViewModel,
    joining: MutableState<Boolean>,
    code: String,
) = submitInviteCode(viewModel, joining, code)

/**
 * These accessors just read or write the shared MutableState holders.
 */
private fun checkJoining(joining: MutableState<Boolean>): Boolean = joining.value

private fun updateJoining(
    joining: MutableState<Boolean>,
    value: Boolean,
) {
    joining.value = value
}

private fun readPendingCode(pendingCode: MutableState<String?>): String? = pendingCode.value

private fun updatePendingCode(
    pendingCode: MutableState<String?>,
    value: String?,
) {
    pendingCode.value = value
}

private fun updateConfirmVisible(
    confirmVisible: MutableState<Boolean>,
    value: Boolean,
) {
    confirmVisible.value = value
}

private fun checkAwaitingLogin(awaitingLogin: MutableState<Boolean>): Boolean =
    awaitingLogin.value

private fun updateAwaitingLogin(
    awaitingLogin: MutableState<Boolean>,
    value: Boolean,
) {
    awaitingLogin.value = value
}

private fun tryOpenPlayback(
    onOpenRoomPlayback: (Long, Long) -> Unit,
    latestState: State<WatchTogetherUiState>,
): Boolean = openPlaybackIfReady(onOpenRoomPlayback, latestState)
