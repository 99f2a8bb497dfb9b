/*
 * Hosts the watch-together UI around playback: a share sheet, an experimental-feature prompt,
 * sheets to create, join and invite, a room panel, leave dialogs and a room-ended dialog. The
 * caller owns which sheet is open through `sheet` and `onSheetChange`, while the view-model state
 * decides when sheets close, messages appear and dialogs show. Three remembered locals carry state
 * across recompositions: the pending open-invite-after-create flag, the raw join text and the
 * experimental prompt flag. When share has no extra options, the sheet is skipped and the system
 * chooser opens directly.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmTextField
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.core.ui.component.XfdmDialog
import com.obnetor.xfdm.core.ui.component.XfdmExperimentalFeatureDialog
import com.obnetor.xfdm.domain.usecase.watchtogether.RoomLinkState
import app.valralia.InviteCodeNormalizer
import app.valralia.ValraLiaState
import theme.SpacingTokens

@Composable
internal fun ValraLiaPlayHost(
    viewModel: WatchTogetherViewModel,
    state: WatchTogetherUiState,
    sheet: ValraLiaSheet?,
    onSheetChange: (ValraLiaSheet?) -> Unit,
    canStartTogether: Boolean,
    episodeId: Long,
    shareText: String,
    onShowMessage: (String) -> Unit,
    onExitPlayback: () -> Unit,
    isPlaybackLive: Boolean = false,
    onBackToPlayback: () -> Unit = {},
    onClosePlayback: () -> Unit = {},
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // A null uiState is what hides the invite sheet, the room panel and the guest leave dialog
    // below, and it makes the host leave dialog branch false.
    val uiState = state.buildUiState()
    // Set only by the create button in the Together sheet, and cleared in the room effect once an
    // invite code is known, so the invite sheet opens once per create.
    var openInviteAfterCreate by remember { mutableStateOf(false) }
    var joinInput by remember { mutableStateOf("") }
    var showTogetherPrompt by remember { mutableStateOf(false) }

    // Keyed on the notice value, so each new notice is shown once before viewModel.clearStatus()
    // is called.
    LaunchedEffect(state.notice) {
        state.notice?.let { onShowMessage(noticeMessage(it)); viewModel.clearStatus() }
    }
    // Re-runs when a room appears or its invite code changes. The value of `sheet` is read as of
    // this launch.
    LaunchedEffect(state.hasRoom(), state.inviteCode) {
        if (!state.hasRoom()) return@LaunchedEffect
        // A room created from this screen opens the invite sheet once its code is known.
        if (openInviteAfterCreate && state.inviteCode != null) {
            openInviteAfterCreate = false; onSheetChange(ValraLiaSheet.Invite)
        } else if (sheet == ValraLiaSheet.Join || sheet == ValraLiaSheet.Share || sheet == ValraLiaSheet.Together) {
            joinInput = ""; onSheetChange(null); onShowMessage("已加入房间")
        }
    }
    // A null result means there is nothing beyond a plain share, so the share sheet never shows
    // and the effect below takes over.
    val shareExtra = resolvePlayShareExtra(canStartTogether, uiState != null, uiState?.isHost == true)
    LaunchedEffect(sheet, shareExtra) {
        if (sheet == ValraLiaSheet.Share && shareExtra == null) {
            // The sheet is closed before the chooser opens, so this effect does not fire again for
            // the same Share request.
            onSheetChange(null); startShareChooser(context, shareText)
        }
    }

    XfdmBottomSheet(
        visible = sheet == ValraLiaSheet.Share && shareExtra != null,
        onDismissRequest = { onSheetChange(null) },
        title = "分享",
    ) {
        playShareContent(
            extra = shareExtra,
            onSimply = { onSheetChange(null); startShareChooser(context, shareText) },
            onTogether = { onSheetChange(null); showTogetherPrompt = true },
            onFriend = { onSheetChange(ValraLiaSheet.Invite) },
        )
    }
    // Sits between the share sheet and the Together sheet. Only confirming moves on to Together,
    // and dismissing just hides the prompt.
    if (showTogetherPrompt) {
        XfdmExperimentalFeatureDialog(
            featureName = "一起看",
            onConfirm = { showTogetherPrompt = false; onSheetChange(ValraLiaSheet.Together) },
            onDismissRequest = { showTogetherPrompt = false },
            message = "「一起看」目前是实验性功能，同步方式和流程还在持续打磨，规则可能随版本调整。房间内不支持投屏与历史续播。使用中遇到问题欢迎通过意见反馈告诉我们。",
        )
    }
    XfdmBottomSheet(visible = sheet == ValraLiaSheet.Together && canStartTogether, onDismissRequest = { onSheetChange(null) }, title = "一起看") {
        // While a create request is pending, the entry cards get noCode set to true.
        val noCode = state.pending == WatchTogetherPendingAction.Create
        valraLiaEntryCards(noCode = noCode, onCreateRoom = { openInviteAfterCreate = true; viewModel.create(episodeId) },
            onJoinRoom = { onSheetChange(ValraLiaSheet.Join) })
    }
    // Recomputed on every recomposition. A null value marks invalid input, and it drives the
    // supporting text, the error flag and whether the join button is enabled.
    val joinCode = InviteCodeNormalizer.normalize(joinInput)
    XfdmBottomSheet(visible = sheet == ValraLiaSheet.Join, onDismissRequest = { onSheetChange(null) }, title = "加入一起看") {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = SpacingTokens.md()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            XfdmTextField(value = joinInput,
                onValueChange = { joinInput = it.take(14) }, label = "邀请码", placeholder = "10 位邀请码",
                supportingText = when { joinInput.isBlank() -> "10 位字母数字，不区分大小写"
                    joinCode != null -> "格式正确 · ${formatRoomCode(joinCode)}"; else -> "邀请码应为 10 位，不含 U" },
                isError = joinInput.isNotBlank() && joinCode == null)
            // The raw joinInput is sent, not joinCode. The button is disabled while any action is
            // pending, and it shows loading only for a pending join.
            XfdmButton(text = "加入房间", onClick = { viewModel.join(joinInput) }, modifier = Modifier.padding(top = SpacingTokens.md()).fillMaxWidth(),
                size = XfdmButtonSize.Large, colors = ButtonDefaults2.Primary, enabled = joinCode != null && state.pending == null,
                loading = state.pending == WatchTogetherPendingAction.Join)
        }
    }
    XfdmBottomSheet(visible = sheet == ValraLiaSheet.Invite && uiState != null, onDismissRequest = { onSheetChange(null) }, title = "邀请好友") {
        // The fallback of 4 applies only when uiState is null, which also keeps this sheet hidden.
        valraLiaInviteContent(code = state.inviteCode, maxMembers = uiState?.maxMembers ?: 4,
            onCopy = { clipboardManager.setText(AnnotatedString(it)); onShowMessage("已复制邀请码") },
            onShare = { startShareChooser(context, "来和我一起看：${toDisplayCode(it)}（邀请码 ${formatRoomCode(it)}）") },
            onReset = { viewModel.resetInvite() }, resetting = state.pending == WatchTogetherPendingAction.ResetInvite)
    }
    XfdmBottomSheet(visible = sheet == ValraLiaSheet.Room && uiState != null, onDismissRequest = { onSheetChange(null) }, title = "一起看房间") {
        if (uiState != null) {
            valraLiaPanelContent(uiState = uiState,
                onClose = { onSheetChange(null); viewModel.closeRoom() },
                onExit = { onSheetChange(null); viewModel.leave(); onShowMessage("已退出一起看") },
                actionBusy = state.pending != null)
        }
    }
    // Hosts and guests get different leave dialogs, both shown while playback is live. For the
    // host, confirm calls onClosePlayback and the dismiss button disbands the room with
    // closeRoom(true). For guests, confirm returns to playback and dismiss leaves the room.
    if (uiState != null && uiState.isHost) {
        XfdmDialog(
            visible = isPlaybackLive,
            title = "离开一起看？",
            onConfirm = { onClosePlayback() },
            onDismissRequest = { onBackToPlayback() },
            confirmText = "返回上一页",
            dismissText = "解散一起看",
            text = exitNoticeText(isHost = true),
            onDismiss = {
                onBackToPlayback()
                viewModel.closeRoom(true)
                onShowMessage("已解散一起看")
                onExitPlayback()
            },
        )
    } else {
        XfdmDialog(
            visible = isPlaybackLive && uiState != null,
            title = "正在和好友一起看",
            onConfirm = { onBackToPlayback() },
            onDismissRequest = { onBackToPlayback() },
            confirmText = "返回播放",
            dismissText = "退出一起看",
            text = exitNoticeText(isHost = false),
            onDismiss = {
                onBackToPlayback()
                viewModel.leave()
                onShowMessage("已退出一起看")
                onExitPlayback()
            },
        )
    }
    // Either value may be null, and terminalReasonMessage receives both to choose the ended-room
    // text.
    val terminal = state.room?.snapshot as? ValraLiaState.ValraLiaTerminal
    val terminalError = (state.room?.link as? RoomLinkState.Detached)?.error
    // Confirming and dismissing from outside both only call resetIfExpired, while "返回" also exits
    // playback.
    XfdmDialog(
        visible = state.isRoomClosed(),
        title = "一起看已结束",
        onConfirm = viewModel::resetIfExpired,
        onDismissRequest = viewModel::resetIfExpired,
        confirmText = "单人继续看",
        dismissText = "返回",
        text = terminalReasonMessage(terminal?.reason, terminalError),
        onDismiss = { viewModel.resetIfExpired(); onExitPlayback() },
    )
}

/**
 * Wraps a plain-text ACTION_SEND in a chooser with no title.
 */
private fun startShareChooser(context: Context, text: String) {
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_TEXT, text)
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
    context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
