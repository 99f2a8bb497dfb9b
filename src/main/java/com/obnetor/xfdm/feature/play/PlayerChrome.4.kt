package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaChatMapper
import theme.AppTheme
import theme.SpacingTokens

// Tab row with the Anime, Chat and Comment tabs, the danmaku action at its end, and a divider below it.
@Composable
internal fun PlayTabRow(
    selectedTab: PlayTab,
    danmakuEnabled: Boolean,
    commentCount: String,
    onSelectTab: (PlayTab) -> Unit,
    onOpenDanmakuComposer: () -> Unit,
    onToggleDanmaku: () -> Unit,
    modifier: Modifier = Modifier,
    showChatTab: Boolean = false,
    chatUnreadCount: Int = 0,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SpacingTokens.contentPadding()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "番剧",
                modifier = Modifier.pointerInput(Unit) {
                    detectTapGestures(onTap = { onSelectTab(PlayTab.Anime) })
                },
                color = if (selectedTab == PlayTab.Anime) AppTheme.colors.selectedText else AppTheme.colors.mutedText,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.width(SpacingTokens.tabSpacing()))
            // The Chat tab and its trailing gap come and go together, so Comment sits one tab gap
            // after Anime either way.
            if (showChatTab) {
                Row(
                    modifier = Modifier
                        .pointerInput(Unit) {
                            detectTapGestures(onTap = { onSelectTab(PlayTab.Chat) })
                        }
                        .testTag("play-chat-tab"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "聊天",
                        color = if (selectedTab == PlayTab.Chat) AppTheme.colors.selectedText else AppTheme.colors.mutedText,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The badge shows only for a positive count. Zero or negative values show
                    // nothing.
                    if (chatUnreadCount > 0) {
                        Spacer(Modifier.width(SpacingTokens.labelSpacing()))
                        Text(
                            text = ValraLiaChatMapper.badgeCount(chatUnreadCount),
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                Spacer(Modifier.width(SpacingTokens.tabSpacing()))
            }
            Row(
                modifier = Modifier.pointerInput(selectedTab) {
                    detectTapGestures(onTap = { onSelectTab(PlayTab.Comment) })
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "评论",
                    color = if (selectedTab == PlayTab.Comment) AppTheme.colors.selectedText else AppTheme.colors.mutedText,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.width(SpacingTokens.labelSpacing()))
                // The count string is shown as given, even when it is empty.
                Text(
                    text = commentCount,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Takes all the spare width in the row, so the danmaku pill always sits at the end
            // however many tabs are shown.
            Spacer(Modifier.weight(1f))
            // Clip comes before background so the fill is circular. The border is drawn with the
            // same CircleShape so it matches the clipped outline.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .border(1.dp, AppTheme.colors.outline, CircleShape)
                    .padding(
                        start = SpacingTokens.contentPadding(),
                        end = SpacingTokens.compactSpacing(),
                        top = SpacingTokens.compactSpacing(),
                        bottom = SpacingTokens.compactSpacing(),
                    )
                    .pointerInput(Unit) {
                        detectTapGestures(onTap = { onOpenDanmakuComposer() })
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight with fill = false lets the hint shrink and ellipsize when space is tight,
                // without stretching when there is room, so the divider and toggle icon stay
                // visible.
                Text(
                    text = "点我发弹幕",
                    modifier = Modifier.weight(1f, fill = false),
                    color = AppTheme.colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(SpacingTokens.compactSpacing()))
                DanmakuActionDivider()
                Spacer(Modifier.width(SpacingTokens.compactSpacing()))
                DanmakuToggleIcon(
                    on = danmakuEnabled,
                    onClick = onToggleDanmaku,
                )
            }
        }
        // A full-width 1dp divider drawn under the tab row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(AppTheme.colors.divider),
        )
    }
}

val LargeButtonSize = 72.dp
