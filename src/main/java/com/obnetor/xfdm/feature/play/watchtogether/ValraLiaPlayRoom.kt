package com.obnetor.xfdm.feature.play.watchtogether

import androidx.activity.compose.BackHandler
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.hilt.navigation.compose.hiltViewModel
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaChatSendOutcome
import playback.PlaySession

/**
 * The play page's watch-together room: the room view model the page holds, the guard its player controls go through
 * ([LocalPlaybackGuard]), the chrome's chat entry ([LocalChatChromeEntry]), the room's chat (null while no room is
 * open) and its controls ([actions]), and the sheets [ValraLiaPlayHost] draws.
 * The page's share action opens the share sheet, which offers the room.
 */
internal class ValraLiaPlayRoom(
    val viewModel: WatchTogetherViewModel,
    val state: WatchTogetherUiState,
    val link: ValraLiaPlaybackLink?,
    val guard: PlaybackGuard,
    val chatEntry: ValraLiaChatChromeEntry?,
    val chat: ValraLiaChatUi?,
    val actions: ValraLiaPlayActions,
    val sheet: MutableState<ValraLiaSheet?>,
    val message: MutableState<String?>,
) {
    fun openShare() {
        sheet.value = ValraLiaSheet.Share
    }
}

@Composable
internal fun rememberValraLiaPlayRoom(viewModel: WatchTogetherViewModel = hiltViewModel()): ValraLiaPlayRoom {
    val state by viewModel.uiState.collectAsState()
    val sheet = remember { mutableStateOf<ValraLiaSheet?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val chatOpen = remember { mutableStateOf(false) }
    val link = rememberValraLiaPlaybackLink(viewModel, state)
    // A refused intent (not host, media not ready...) is told with the room's wording.
    val guard = remember(link) { PlaybackGuard(link) { message.value = rejectionMessage(it, link?.presentation) } }
    // The room's controls on the page: its panel and invite sheets, takeover, leave, and the chat.
    val actions = remember(viewModel) {
        ValraLiaPlayActions(
            onOpenRoom = { sheet.value = ValraLiaSheet.Room },
            onOpenInvite = { sheet.value = ValraLiaSheet.Invite },
            onClaim = viewModel::claimHost,
            onLeave = viewModel::leave,
            onSendChat = { viewModel.sendChatMessage(it) == ValraLiaChatSendOutcome.Accepted },
            onRetryChat = { viewModel.retryChatMessage(it) },
            onChatVisibleChanged = viewModel::setSuspended,
        )
    }
    // While the chat is open the room's chat echoes are not needed: the view model is suspended, which clears unread.
    val chatUi = ValraLiaChatMapper.toChatState(state)
    val chat = chatUi?.let {
        ValraLiaChatChromeEntry(it.unread) {
            chatOpen.value = !chatOpen.value
            actions.onChatVisibleChanged(chatOpen.value)
        }
    }
    return ValraLiaPlayRoom(viewModel, state, link, guard, chat, chatUi, actions, sheet, message)
}

/** Gives the player controls under [content] the room's guard and the chrome its chat entry. */
@Composable
internal fun ValraLiaPlayScope(room: ValraLiaPlayRoom, content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalPlaybackGuard provides room.guard,
        LocalChatChromeEntry provides room.chatEntry,
        content = content,
    )
}

/**
 * Keeps the local player in step with the room while there is one: reports the local media of the room's episode
 * (loaded with its duration, or its stream failed: [sourceFailed]), moves the room to the page's episode when the host
 * plays another one, and runs the directive effect on the player's controls.
 */
@Composable
internal fun ValraLiaPlayerSync(room: ValraLiaPlayRoom, controls: PlaySession?, episodeId: Long, positionMs: Long, durationMs: Long, sourceFailed: Boolean) {
    val link = room.link ?: return
    // The host's page on another episode than the room's switches the room's media to it ("之后打开的番剧会为房间换集");
    // on a member's page the view model sends nothing.
    LaunchedEffect(link.binding.episodeId, episodeId) {
        if (link.binding.episodeId != episodeId) room.viewModel.requestSeekSync(episodeId)
    }
    LaunchedEffect(link.binding, episodeId, durationMs, sourceFailed) {
        if (link.binding.episodeId != episodeId) return@LaunchedEffect
        if (sourceFailed) room.viewModel.markStalled() else if (durationMs > 0L) room.viewModel.updatePlaybackAt(durationMs)
    }
    if (controls != null) {
        ValraLiaDirectiveEffect(link, controls, positionMs, seeking = false, loading = controls.isBuffering)
    }
}

/**
 * The room's sheets and dialogs on the play page, its messages, and the back press that asks before leaving a room.
 */
@Composable
internal fun ValraLiaPlayRoomHost(room: ValraLiaPlayRoom, episodeId: Long, shareText: String, casting: Boolean, onExit: () -> Unit) {
    val exitPrompt = remember { mutableStateOf(false) }
    BackHandler(enabled = room.state.hasRoom()) { exitPrompt.value = true }
    ValraLiaPlayHost(
        viewModel = room.viewModel,
        state = room.state,
        sheet = room.sheet.value,
        onSheetChange = { room.sheet.value = it },
        // The room does not go with casting ("房间内不支持投屏").
        canStartTogether = WatchTogetherFeatureGate.isEnabled() && WatchTogetherRolloutGate.isEnabled() && !casting,
        episodeId = episodeId,
        shareText = shareText,
        onShowMessage = { room.message.value = it },
        onExitPlayback = onExit,
        isPlaybackLive = exitPrompt.value,
        onBackToPlayback = { exitPrompt.value = false },
        onClosePlayback = { exitPrompt.value = false; onExit() },
    )
    room.message.value?.let { Text(it, Modifier.testTag("valralia-message")) }
}
