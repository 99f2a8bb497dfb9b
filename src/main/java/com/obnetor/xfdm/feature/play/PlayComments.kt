/*
 * Renders comment list items in Compose: an avatar, an author line with badges, the time, the
 * content, a reply and like toolbar, and then either the expanded reply thread or a collapsed rail
 * that shows the reply count. CommentCard keeps only its action sheet's visibility in remembered
 * state. The caller supplies thread state, the reported flag and count loading, and every tap goes
 * back out through callbacks. When a card with replies appears, or its reply count changes, it
 * asks for replies through onLoadReplies unless the thread is already fetched or loading. Board
 * notice cards drop the toolbar and replies, and their sheet offers only copy.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import app.timeformat.TimeFormatter
import coil3.compose.AsyncImage
import comment.model.AnimeComment
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.core.ui.component.XfdmDialogTone
import com.obnetor.xfdm.core.ui.component.XfdmSheetActionRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.obnetor.xfdm.core.ui.component.XfdmUserNameWithBadge
import com.obnetor.xfdm.domain.model.comment.CommentReaction

/**
 * Tappable row shown under a comment whose thread is neither expanded nor loading. CommentCard
 * wires onClick to onLoadReplies. The modifier order matters: top padding comes first, so the rail
 * is drawn only below it, and the start padding comes after the draw, so the text is inset past
 * the rail.
 */
@Composable
private fun CollapsedReplyRail(
    count: Int,
    onClick: () -> Unit
) {
    // Colours are read here during composition and captured by the drawBehind lambda below, which
    // runs at draw time.
    val collapsedRailTextColor = AppTheme.colors.textSecondary
    val collapsedRailLineColor = AppTheme.colors.outline

    Row(
        modifier = Modifier
            .padding(top = SpacingTokens.vertical)
            // Vertical rail line along the start edge
            .drawBehind {
                // The line is drawn at half the stroke width so the whole stroke stays inside the
                // bounds. At density 3 the stroke is 6px, x is 3px, and the line covers 0 to 6px
                // instead of spilling 3px past the start edge.
                val strokeWidth = 2.dp.toPx()
                val x = strokeWidth / 2f
                drawLine(
                    color = collapsedRailLineColor,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = strokeWidth
                )
            }
            .padding(start = SpacingTokens.horizontal + SpacingTokens.indent)
            .pointerInput(onClick) { detectTapGestures(onTap = { onClick() }) },
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The count is shown as the raw integer. It does not go through formatCount, so 12345
        // appears unabbreviated here.
        Text(
            text = "展开 $count 条回复",
            color = collapsedRailTextColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
        Icon(
            painter = painterResource(AppIcons.chevronDown),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = collapsedRailTextColor
        )
    }
}

/**
 * Pill-shaped chip. Both states keep a 1dp border, transparent when unselected, so the chip's size
 * does not change when selection toggles.
 */
@Composable
internal fun SortChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val chipFillColor = if (selected) {
        AppTheme.colors.primaryContainer
    } else {
        Color.Transparent
    }
    val chipBorderColor = if (selected) {
        AppTheme.colors.outlineStrong
    } else {
        Color.Transparent
    }
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(chipFillColor)
            .border(1.dp, chipBorderColor, CircleShape)
            .padding(horizontal = SpacingTokens.horizontal, vertical = SpacingTokens.vertical)
            .pointerInput(Unit) { detectTapGestures(onTap = { onClick() }) },
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = label,
            color = if (selected) {
                MaterialTheme.colorScheme.primary
            } else {
                AppTheme.colors.textTertiary
            },
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Copy is always offered. Locking (board notices) hides both delete and report, and delete also
 * needs canDelete. Once reported, the row changes its label and tone to neutral but still calls
 * onReport, so the caller decides what a repeat tap does.
 */
@Composable
private fun CommentActionSheet(
    isVisible: Boolean,
    isReported: Boolean,
    canDelete: Boolean,
    isLocked: Boolean,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
) {
    XfdmBottomSheet(visible = isVisible, onDismissRequest = onDismiss, title = "评论操作") {
        XfdmSheetActionRow(
            label = "复制",
            onClick = onCopy,
            iconRes = AppIcons.copyIcon(),
        )
        if (!isLocked && canDelete) {
            XfdmSheetActionRow(
                label = "删除",
                onClick = onDelete,
                iconRes = AppIcons.deleteIcon(),
                tone = XfdmDialogTone.Danger,
            )
        }
        if (!isLocked) {
            XfdmSheetActionRow(
                label = if (isReported) "已举报" else "举报",
                onClick = onReport,
                iconRes = AppIcons.reportIcon(),
                tone = if (isReported) XfdmDialogTone.Neutral else XfdmDialogTone.Danger,
            )
        }
    }
}

/**
 * The gradient background is painted first, so a circle still shows when the author has no avatar
 * URL or a blank one. AsyncImage is added only for a non-blank URL and is cropped to fill the
 * clipped circle.
 */
@Composable
private fun CommentAvatar(
    comment: AnimeComment,
    modifier: Modifier = Modifier,
    size: Dp = 34.dp,
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color.hsl(avatarHue(comment).toFloat(), 0.62f, 0.66f),
                        Color.hsl(((avatarHue(comment) + 40) % 360).toFloat(), 0.56f, 0.5f),
                    ),
                ),
            ),
    ) {
        comment.author.avatarUrl
            ?.takeIf { it.isNotBlank() }
            ?.let { avatarUrl ->
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = "头像",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
    }
}

/**
 * Gives a stable hue from 0 to 359 for a comment, so the colour stays the same across
 * recompositions and differs between comments by the same author. The Long sum is truncated to its
 * low 32 bits, and the mask clears the sign bit so the remainder is never negative. For example,
 * id 10 and a name hash of 5 give 375, which stays 375 after the mask, and 375 % 360 is 15.
 */
private fun avatarHue(comment: AnimeComment): Int =
    ((comment.id * 37 + comment.author.name.hashCode()).toInt() and Int.MAX_VALUE) % 360

/**
 * Counts of ten thousand or more are abbreviated to one decimal with the 万 unit. 12345 becomes
 * "1.2万" and 99999 rounds up to "10.0万". Smaller and negative values print as they are.
 * String.format uses the default locale, so the decimal separator can vary.
 */
private fun formatCount(count: Int): String =
    when {
        count >= 10_000 -> String.format("%.1f万", count / 10_000.0)
        else -> count.toString()
    }

@Composable
private fun CommentBadge(text: String, color: Color, background: Brush) {
    Box(
        modifier = Modifier
            .clip(MaterialTheme.shapes.extraSmall)
            .background(background)
            .padding(horizontal = SpacingTokens.xs, vertical = 1.dp),
    ) {
        Text(
            text = text,
            color = color,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Falls back to a fixed "time unknown" label whenever the formatter returns null for the raw
 * timestamp.
 */
private fun formatTime(time: String): String =
    TimeFormatter.formatSmartString(time) ?: "时间未知"

/**
 * One comment row plus its reply thread and action sheet. Reply loading and expansion live in the
 * caller's CommentReplyThreadUiState. Tapping the content or the reply label goes through
 * onCommentAction, and tapping a reply in the thread goes through onReplyClick. Both receive the
 * same thread and callbacks.
 */
@Composable
fun CommentCard(
    comment: AnimeComment,
    replyThread: CommentReplyThreadUiState?,
    replyToNameHints: Map<Long, String>,
    countLoading: Boolean,
    isReported: Boolean,
    onLike: () -> Unit,
    onLoadReplies: () -> Unit,
    onReply: (CommentReplyTarget) -> Unit,
    onReport: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    val borderColor = colors.outlineVariant
    // The sheet flag is keyed by comment id, so a card slot reused for another comment starts with
    // the sheet closed. The state object itself, not just the delegated var, is passed to the
    // copy, report and delete helpers so they can close the sheet.
    val menuState = remember(comment.id) { mutableStateOf(false) }
    var menuVisible by menuState
    // Runs on first composition and again only when the id or reply count changes. replyThread is
    // read from the composition that launched the effect, not as a key. A comment with 3 replies
    // and no thread state triggers one onLoadReplies. A thread that is already fetched or loading
    // is left alone.
    LaunchedEffect(comment.id, comment.replyCount) {
        if (!comment.isBoardNotice && comment.replyCount > 0 && replyThread?.isFetched != true && replyThread?.isLoading != true) {
            onLoadReplies()
        }
    }
    // Notice cards get outer padding before the clip, border and background, and inner padding
    // after them, which gives them a margin outside the box and space inside it. Ordinary comments
    // instead draw a divider behind the full row. Only notices carry the test tag.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (comment.isBoardNotice) {
                    Modifier
                        .padding(horizontal = SpacingTokens.cardHorizontal, vertical = SpacingTokens.tight)
                        .clip(MaterialTheme.shapes.medium)
                        .border(1.dp, colors.border, MaterialTheme.shapes.medium)
                        .background(colors.noticeBackground)
                        .testTag("comment-board-notice-card")
                        .padding(horizontal = SpacingTokens.cardInner, vertical = SpacingTokens.cardInner)
                } else {
                    Modifier
                        .drawBehind { drawDivider(borderColor, this) }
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
                        // A weight with fill = false lets the name take no more width than it
                        // needs, up to what is left, so the badges sit right after it.
                        XfdmUserNameWithBadge(
                            name = comment.author.name,
                            badge = comment.author.primaryBadge,
                            modifier = Modifier.weight(1f, fill = false),
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.userName,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Badges are independent, so any mix of official, pinned and mine can
                        // appear, always in that order.
                        if (comment.isOfficial) CommentBadge(
                            "官方",
                            colors.officialBadgeText,
                            Brush.linearGradient(listOf(colors.officialGradientStart, colors.officialGradientEnd)),
                        )
                        if (comment.isPinned) CommentBadge(
                            "置顶",
                            MaterialTheme.colorScheme.primary,
                            SolidColor(colors.noticeBackground)
                        )
                        if (comment.isMine) CommentBadge("我", colors.textSecondary, SolidColor(colors.outlineVariant))
                    }
                    Text(
                        text = formatTime(comment.createdAt),
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = SpacingTokens.extraTight)
                    )
                }
                // A 28dp touch target around an 18dp icon. Tapping it opens the action sheet by
                // setting the remembered flag.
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
                    .pointerInput(comment.id, comment.isBoardNotice, replyThread, onReply, onLoadReplies) {
                        // Long press opens the menu even on board notices, but a tap forwards a
                        // reply action only for ordinary comments. The key includes isBoardNotice
                        // so the detector restarts when a card changes kind, and replyThread and
                        // the callbacks so a tap reads the thread's current state and handlers.
                        detectTapGestures(
                            onLongPress = { menuVisible = true },
                            onTap = {
                                if (!comment.isBoardNotice) {
                                    onCommentAction(comment, onReply, replyThread, onLoadReplies)
                                }
                            },
                        )
                    },
            )
            // 板报备注卡片不显示底部工具栏和回复。
            if (!comment.isBoardNotice) {
                // Toolbar: the reply label sits at the start, and the spacer pushes the like
                // control to the end.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = SpacingTokens.gap),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Does the same as tapping the content. The detector is keyed on the thread
                    // and callbacks so a tap sees current values.
                    Text(
                        text = "回复",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.pointerInput(comment.id, replyThread, onReply, onLoadReplies) {
                            detectTapGestures(onTap = { onCommentAction(comment, onReply, replyThread, onLoadReplies) })
                        },
                    )
                    Spacer(Modifier.weight(1f))
                    // The whole icon-and-count row is one tap target. It calls onLike whatever the
                    // current reaction is, so toggling is up to the caller.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.iconGap),
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.pointerInput(onLike) { detectTapGestures(onTap = { onLike() }) },
                    ) {
                        // Only the Like reaction counts as liked here. Any other reaction value
                        // renders like no reaction.
                        val liked = comment.myReaction == CommentReaction.Like
                        Icon(
                            painter = painterResource(if (liked) AppIcons.likeFilled else AppIcons.likeOutlined),
                            contentDescription = "点赞",
                            modifier = Modifier.size(14.dp),
                            tint = if (liked) MaterialTheme.colorScheme.primary else colors.textSecondary,
                        )
                        // While the count is loading, "..." replaces the number in either colour
                        // state.
                        Text(
                            text = if (countLoading) "..." else formatCount(comment.likeCount),
                            color = if (liked) MaterialTheme.colorScheme.primary else colors.textSecondary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                // The thread is shown while expanded or while loading, so the first fetch started
                // by the effect above shows the loading hint. Otherwise, the rail appears only if
                // replies exist, and a comment with no replies shows neither.
                if (replyThread != null && (replyThread.isExpanded || replyThread.isLoading)) {
                    CommentReplyThread(
                        threadState = replyThread,
                        replyToNames = replyToNameHints,
                        onReplyTarget = { reply -> onReplyClick(onReply, replyThread, onLoadReplies, reply) },
                        onToggleThread = onLoadReplies,
                    )
                } else if (comment.replyCount > 0) {
                    CollapsedReplyRail(count = comment.replyCount, onClick = onLoadReplies)
                }
            }
        }
    }
    // The sheet is emitted after the row, outside the card's layout, and is driven only by the
    // remembered flag. Delete goes through dismissAndRunUnless with isBoardNotice as its
    // condition, in addition to the sheet hiding that row for notices.
    CommentActionSheet(
        isVisible = menuVisible,
        isReported = isReported,
        canDelete = comment.isMine,
        isLocked = comment.isBoardNotice,
        onDismiss = { menuVisible = false },
        onCopy = { copyComment(context, comment, menuState) },
        onReport = { dismissAndRun(onReport, menuState) },
        onDelete = { dismissAndRunUnless(comment.isBoardNotice, onDelete, menuState) },
    )
}

// The reply thread shown under a comment: the replies with their avatars,
// names, times and content, and a loading hint, load-more or collapse control at its end.
@Composable
fun CommentReplyThread(
    threadState: CommentReplyThreadUiState,
    replyToNames: Map<Long, String?>,
    onReplyTarget: (AnimeComment) -> Unit,
    onToggleThread: () -> Unit,
) {
    // Read during composition so drawCenterLine can use it inside the draw lambda.
    val lineColor = AppTheme.colors.lineColor

    // drawCenterLine paints behind the column below its top padding. The start padding then insets
    // every reply past that line.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = SpacingTokens.medium)
            .drawBehind {
                drawCenterLine(lineColor)
            }
            .padding(
                start = SpacingTokens.small +  SpacingTokens.large
            ),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.small),
    ) {
        // Replies render in the order the thread state holds them. An empty list shows only the
        // footer control below.
        threadState.items.forEach { reply ->
            val replyToName = replyToNames[reply.id]

            // The whole reply row is the tap target and hands the reply to onReplyTarget.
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
                // Uses the same hue-and-image avatar as top-level comments, shrunk to 22dp.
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
                        // Here the weight fills, so the name takes all the free width and pushes
                        // the reply hint and the time to the row's end.
                        XfdmUserNameWithBadge(
                            name = reply.author.name,
                            badge = reply.author.primaryBadge,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelMedium,
                            color = AppTheme.colors.textPrimary,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The "reply @name" pair appears only for a non-null, non-blank hint. An
                        // empty string hides it just as null does.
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
                        // Prefixed with a middle dot and shares formatTime's fallback label.
                        Text(
                            text = "· ${formatTime(reply.createdAt)}",
                            color = AppTheme.colors.textTertiary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Content sits below the name row with large top spacing and uses a smaller
                    // text style than a top-level comment.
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
            // Branch priority is loading, then more pages, then collapse. While a next cursor
            // exists, no collapse control is shown, and during loading nothing in the footer is
            // tappable.
            threadState.isLoading -> {
                Text(
                    text = "正在加载回复",
                    color = AppTheme.colors.textSecondary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            // Load-more and collapse both call onToggleThread, so the caller tells them apart
            // using the thread state.
            threadState.hasNextCursor -> {
                Text(
                    text = "加载更多回复",
                    modifier = Modifier.pointerInput(onToggleThread) {
                        detectTapGestures(onTap = { onToggleThread() })
                    },
                    color = AppTheme.colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            else -> {
                // Shown only once the thread is not loading and has no next cursor. The row, not
                // just the text, is the tap target.
                Row(
                    modifier = Modifier.pointerInput(onToggleThread) {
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
