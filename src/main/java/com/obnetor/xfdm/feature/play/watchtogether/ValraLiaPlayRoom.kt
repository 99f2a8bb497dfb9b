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
import playback.PlaySession

/**
 * The play page's watch-together room: the room view model the page holds, the guard its player controls go through
 * ([LocalPlaybackGuard]), the chrome's chat entry ([LocalChatChromeEntry]) and the sheets [ValraLiaPlayHost] draws.
 * The page's share action opens the share sheet, which offers the room.
 */
internal class ValraLiaPlayRoom(
    val viewModel: WatchTogetherViewModel,
    val state: WatchTogetherUiState,
    val link: ValraLiaPlaybackLink?,
    val guard: PlaybackGuard,
    val chatEntry: ValraLiaChatChromeEntry?,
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
    // While the chat is open the room's chat echoes are not needed: the view model is suspended, which clears unread.
    val chat = ValraLiaChatMapper.toChatState(state)?.let { chatUi ->
        ValraLiaChatChromeEntry(chatUi.unread) {
            chatOpen.value = !chatOpen.value
            viewModel.setSuspended(chatOpen.value)
        }
    }
    return ValraLiaPlayRoom(viewModel, state, link, guard, chat, sheet, message)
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
 * and runs the directive effect on the player's controls.
 */
@Composable
internal fun ValraLiaPlayerSync(room: ValraLiaPlayRoom, controls: PlaySession?, episodeId: Long, positionMs: Long, durationMs: Long) {
    val link = room.link ?: return
    LaunchedEffect(link.binding, episodeId, durationMs) {
        if (link.binding.episodeId == episodeId && durationMs > 0L) room.viewModel.updatePlayback(durationMs, false)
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
