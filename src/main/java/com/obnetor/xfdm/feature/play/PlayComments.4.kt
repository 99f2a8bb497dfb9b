package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmUserNameWithBadge
import comment.model.Comment
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

// The reply thread shown under a comment: the replies with their avatars,
// names, times and content, and a loading hint, load-more or collapse control at its end.
@Composable
fun CommentReplyThread(
    threadState: CommentReplyThreadUiState,
    replyToNames: Map<Long, String?>,
    onReplyTarget: (Comment) -> Unit,
    onToggleThread: () -> Unit,
) {
    // Read during composition and captured, since the drawBehind lambda runs in the draw phase,
    // outside composition.
    val lineColor = AppTheme.colors.lineColor

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = SpacingTokens.medium)
            .drawBehind {
                // Placed after the top padding and before the start padding, so the line starts
                // below the top gap and is drawn in the indent to the left of the replies. The
                // replies are inset by small + large.
                drawCenterLine(lineColor, this)
            }
            .padding(
                start = SpacingTokens.small +  SpacingTokens.large
            ),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.small),
    ) {
        // With no items, only the footer below is shown.
        threadState.items.forEach { reply ->
            val replyToName = replyToNames[reply.id]

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(reply.id) {
                        detectTapGestures(
                            onTap = { onReplyTarget(reply) },
                        )
                    },
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
                verticalAlignment = Alignment.Top,
            ) {
                CommentAvatar(reply, size = 22.dp,)

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.tiny),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        XfdmUserNameWithBadge(
                            userName = reply.author.name,
                            userBadge = reply.author.badge,
                            nameModifier = Modifier.weight(1f),
                            nameStyle = MaterialTheme.typography.labelMedium,
                            nameColor = AppTheme.colors.textPrimary,
                            nameFontWeight = FontWeight.SemiBold,
                        )
                        // A null or blank name drops the whole "回复 @name" prefix, and the reply
                        // reads as a direct reply.
                        if (!replyToName.isNullOrBlank()) {
                            Text(
                                text = "回复",
                                color = AppTheme.colors.textSecondary,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            Text(
                                text = "@$replyToName",
                                color = AppTheme.colors.textPrimary,
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        Text(
                            text = "· ${formatTime(reply.createdAt)}",
                            color = AppTheme.colors.textTertiary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Text(
                        text = reply.content,
                        modifier = Modifier.padding(top = SpacingTokens.large),
                        color = AppTheme.colors.textPrimary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        when {
            // Order matters: loading hides the load-more control, and the collapse control appears
            // only when nothing is loading and no next cursor remains.
            threadState.isLoading -> {
                Text(
                    text = "正在加载回复",
                    color = AppTheme.colors.textSecondary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            threadState.hasNextCursor() -> {
                Text(
                    text = "加载更多回复",
                    modifier = Modifier.pointerInput(Unit) {
                        // Load-more and collapse both call onToggleThread, so the caller tells
                        // them apart by the thread state.
                        detectTapGestures(onTap = { onToggleThread() })
                    },
                    color = AppTheme.colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            else -> {
                Row(
                    modifier = Modifier.pointerInput(Unit) {
                        detectTapGestures(onTap = { onToggleThread() })
                    },
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.tiny),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "收起",
                        color = AppTheme.colors.textSecondary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Icon(
                        painter = painterResource(AppIcons.collapseIcon()),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = AppTheme.colors.textSecondary,
                    )
                }
            }
        }
    }
}
