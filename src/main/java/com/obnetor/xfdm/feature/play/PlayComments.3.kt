package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmUserNameWithBadge
import com.obnetor.xfdm.domain.model.comment.CommentReaction
import com.obnetor.xfdm.feature.play.CommentReplyThreadUiState
import com.obnetor.xfdm.feature.play.CommentAvatar
import com.obnetor.xfdm.feature.play.formatCount
import com.obnetor.xfdm.feature.play.formatTime
import com.obnetor.xfdm.feature.play.forwardCommentAction
import com.obnetor.xfdm.feature.play.CollapsedReplyRail
import com.obnetor.xfdm.feature.play.CommentActionSheet
import com.obnetor.xfdm.feature.play.CommentReplyThread
import com.obnetor.xfdm.feature.play.copyComment
import com.obnetor.xfdm.feature.play.dismissAndRun
import com.obnetor.xfdm.feature.play.dismissAndRunUnless
import com.obnetor.xfdm.feature.play.drawDivider
import com.obnetor.xfdm.feature.play.onReplyClick
import com.obnetor.xfdm.feature.play.BadgeLabel
import theme.AppTheme
import theme.SpacingTokens
import icons.AppIcons
import comment.model.Comment

@Composable
fun CommentCard(
    comment: Comment,
    replyThread: CommentReplyThreadUiState?,
    users: Map<String, AppUser>,
    countLoading: Boolean,
    canInteract: Boolean,
    onLike: () -> Unit,
    onLoadReplies: () -> Unit,
    onReply: (Comment) -> Unit,
    onReport: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    val borderColor = colors.outlineVariant
    // Keyed on the comment id so the menu closes when this card is reused for a different comment.
    var menuVisible by remember(comment.id) { mutableStateOf(false) }
    // Runs again only when the comment id or its reply count changes, so a new reply re-triggers
    // loading. A null thread counts as neither fetched nor loading, so the first composition
    // requests replies. Board notices and comments with zero replies never load.
    LaunchedEffect(comment.id, comment.replyCount) {
        if (!comment.isBoardNotice && comment.replyCount > 0 && replyThread?.isFetched != true && replyThread?.isLoading != true) {
            onLoadReplies()
        }
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (comment.isBoardNotice) {
                    // Order matters here. The first padding is an outer margin outside the clipped
                    // border. The last padding insets the content inside the tinted background.
                    Modifier
                        .padding(horizontal = SpacingTokens.cardHorizontal, vertical = SpacingTokens.tight)
                        .clip(MaterialTheme.shapes.medium)
                        .border(1.dp, colors.border, MaterialTheme.shapes.medium)
                        .background(colors.noticeBackground)
                        .testTag("comment-board-notice-card")
                        .padding(horizontal = SpacingTokens.cardInner, vertical = SpacingTokens.cardInner)
                } else {
                    // drawBehind comes before padding, so the divider is drawn across the full
                    // bounds, including the padded area.
                    Modifier
                        .drawBehind { drawDivider(borderColor, Stroke.HairlineWidth) }
                        .padding(horizontal = SpacingTokens.cardHorizontal, vertical = SpacingTokens.cardInner)
                }
            ),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap),
        verticalAlignment = Alignment.Top,
    ) {
        CommentAvatar(comment = comment)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(SpacingTokens.tight), verticalAlignment = Alignment.CenterVertically) {
                        // In a Row, weighted children are measured after the others. With fill =
                        // false the name takes at most the space the badges leave, and no more
                        // than it needs.
                        XfdmUserNameWithBadge(
                            description = comment.author.description,
                            expiresAt = comment.author.expiresAt,
                            modifier = Modifier.weight(1f, fill = false),
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.userName,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Badges always appear in this order: official, pinned, then the viewer's
                        // own.
                        if (comment.isOfficial) BadgeLabel(
                            "官方",
                            colors.officialBadgeText,
                            Brush.linearGradient(listOf(colors.officialGradientStart, colors.officialGradientEnd)),
                        )
                        if (comment.isPinned) BadgeLabel(
                            "置顶",
                            MaterialTheme.colorScheme.primary,
                            SolidColor(colors.noticeBackground)
                        )
                        if (comment.isMine) BadgeLabel("我", colors.textSecondary, SolidColor(colors.outlineVariant))
                    }
                    Text(
                        text = comment.createdAt.formatTime(),
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = SpacingTokens.extraTight)
                    )
                }
                // Keyed on the comment id; the tap only opens the menu, so no other inputs need to
                // restart the detector.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .pointerInput(comment.id) { detectTapGestures(onTap = { menuVisible = true }) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(AppIcons.more),
                        contentDescription = "评论操作",
                        modifier = Modifier.size(18.dp),
                        tint = colors.iconTint,
                    )
                }
            }
            Text(
                text = comment.content,
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
                lineHeight = MaterialTheme.typography.bodyMedium.lineHeight * 1.15f,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = SpacingTokens.tight)
                    .pointerInput(comment.id, comment.isBoardNotice) {
                        // Long press opens the menu even on board notices, but a tap forwards a
                        // reply action only for ordinary comments. The key includes isBoardNotice
                        // so the detector restarts when a card changes kind.
                        detectTapGestures(
                            onLongPress = { menuVisible = true },
                            onTap = {
                                if (!comment.isBoardNotice) {
                                    forwardCommentAction(comment, onReply, replyThread, onLoadReplies)
                                }
                            },
                        )
                    },
            )
            // 板报备注卡片不显示底部工具栏和回复。
            if (!comment.isBoardNotice) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = SpacingTokens.gap),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "回复",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.pointerInput(comment.id) {
                            detectTapGestures(onTap = { forwardCommentAction(comment, onReply, replyThread, onLoadReplies) })
                        },
                    )
                    Spacer(Modifier.weight(1f))
                    // The whole icon-plus-count row is the like target, not just the icon.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.iconGap),
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.pointerInput(Unit) { detectTapGestures(onTap = { onLike() }) },
                    ) {
                        val liked = comment.myReaction == CommentReaction.Like
                        Icon(
                            painter = painterResource(if (liked) AppIcons.likeFilled else AppIcons.likeOutlined),
                            contentDescription = "点赞",
                            modifier = Modifier.size(14.dp),
                            tint = if (liked) MaterialTheme.colorScheme.primary else colors.textSecondary,
                        )
                        // Shows "..." while counts load instead of a possibly stale number.
                        Text(
                            text = if (countLoading) "..." else comment.likeCount.formatCount(),
                            color = if (liked) MaterialTheme.colorScheme.primary else colors.textSecondary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                // The thread is shown while loading as well as when expanded, so the load appears
                // in place. A collapsed thread with replies falls back to the rail. A comment with
                // zero replies and no open thread shows neither.
                if (replyThread != null && (replyThread.isExpanded || replyThread.isLoading)) {
                    CommentReplyThread(
                        thread = replyThread,
                        users = users,
                        onReply = { reply -> onReplyClick(onReply, replyThread, onLoadReplies, reply) },
                        onLoadMore = onLoadReplies,
                    )
                } else if (comment.replyCount > 0) {
                    CollapsedReplyRail(replyCount = comment.replyCount, onClick = onLoadReplies)
                }
            }
        }
    }
    // The sheet sits outside the card layout, and menuVisible alone controls whether it shows.
    // Every action path closes it by resetting menuVisible.
    CommentActionSheet(
        visible = menuVisible,
        canInteract = canInteract,
        isMine = comment.isMine,
        isBoardNotice = comment.isBoardNotice,
        onDismiss = { menuVisible = false },
        onCopy = { context.copyComment(comment) { menuVisible = false } },
        onReport = { dismissAndRun({ menuVisible = false }) { onReport() } },
        onDelete = { dismissAndRunUnless(menuVisible, canInteract, { menuVisible = false }) { onDelete() } },
    )
}
