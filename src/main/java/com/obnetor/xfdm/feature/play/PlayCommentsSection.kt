package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaChatTab
import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaPlayRoom
import comment.model.AnimeComment

/**
 * The play page below the player: the tab row and, on the comment tab, the comment list, the
 * composer bar and the report sheet. The list, post, reply, like, delete and report go to the
 * view model's comment controller. While [room] has a room open, the row also shows its 聊天 tab
 * with the unread count, and that tab shows the room's chat.
 */
@Composable
internal fun PlayCommentsSection(state: PlayUiState, viewModel: PlayViewModel, room: ValraLiaPlayRoom, modifier: Modifier = Modifier) {
    var replyTarget by remember(state.animeId) { mutableStateOf<CommentReplyTarget?>(null) }
    var reportTarget by remember(state.animeId) { mutableStateOf<AnimeComment?>(null) }
    val chat = room.chat
    val chatShown = chat != null && state.tab == PlayTab.Chat
    // The chat tab in view counts no unread messages (and shows no echoes).
    LaunchedEffect(chatShown) { room.actions.onChatVisibleChanged(chatShown) }
    Column(modifier) {
        PlayTabRow(
            selectedTab = state.tab,
            danmakuEnabled = state.danmakuEnabled,
            commentCount = if (state.comments.total > 0) state.comments.total.toString() else "",
            onSelectTab = TabSelector(viewModel),
            onOpenDanmakuComposer = { viewModel.openPanel(PlayPanel.DanmakuComposer) },
            onToggleDanmaku = viewModel::toggleDanmaku,
            showChatTab = chat != null,
            chatUnreadCount = chat?.unread ?: 0,
        )
        if (chat != null && chatShown) {
            ValraLiaChatTab(chat, room.link?.presentation, room.actions, Modifier.weight(1f))
        }
        if (state.tab == PlayTab.Comment) {
            CommentTabContent(
                comments = state.comments,
                onSelectSort = CommentSortSetter(viewModel),
                onToggleLike = { CommentLikeToggler(viewModel)(it.id) },
                onRequestReply = { replyTarget = it },
                onLoadMore = MoreCommentsLoader(viewModel),
                onLoadReplies = { CommentRepliesLoader(viewModel)(it.id) },
                onDeleteComment = { CommentDeleter(viewModel)(it.id) },
                onOpenReport = { reportTarget = it },
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            )
            CommentComposerBar(
                sending = state.comments.isPosting,
                status = state.comments.cooldownSeconds,
                mutedUntil = state.comments.bannedUntil,
                muteReason = state.comments.banReason,
                replyTarget = replyTarget,
                onClearReplyTarget = { replyTarget = null },
                onPost = CommentSubmitter(viewModel),
            )
        }
    }
    reportTarget?.let { target ->
        CommentReportSheet(
            onDismiss = { reportTarget = null },
            onSelectReason = { reason ->
                reportTarget = null
                CommentReporter(viewModel)(target.id, reason)
            },
        )
    }
}
