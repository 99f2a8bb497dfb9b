/*
 * Renders the play screen's comment section from a PlayCommentsUiState and reports every user
 * action upward through callbacks, holding no comment data of its own. CommentTabContent draws a
 * header with the total count and sort chips. Its body is a skeleton, an error state, an empty
 * state or the list of CommentCards with a tappable load-more footer, chosen by status.
 * CommentComposerBar keeps the draft text in a saved MutableState and enables input and sending
 * only when nothing is sending, status is 0 and there is no mute. Small helpers close a
 * MutableState flag before running an action, copy a comment to the clipboard, build reply
 * targets, draw dividers and show the report reason sheet.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import com.obnetor.xfdm.domain.model.comment.CommentSort
import comment.model.AnimeComment
import theme.AppTheme
import theme.SpacingTokens
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import icons.AppIcons
import app.timeformat.TimeFormatter
import androidx.compose.foundation.border
import androidx.compose.runtime.mutableStateOf
import com.obnetor.xfdm.core.ui.component.XfdmErrorState
import androidx.compose.foundation.layout.height
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.core.ui.component.XfdmSheetActionRow
import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import icons.IconResources

/**
 * Each list item gets its own closures that pass that item to the shared callbacks, so a card
 * never needs to know its position or the list.
 */
@Composable
fun CommentTabContent(
    comments: PlayCommentsUiState,
    onSelectSort: (CommentSort) -> Unit,
    onToggleLike: (AnimeComment) -> Unit,
    onRequestReply: (CommentReplyTarget) -> Unit,
    onLoadMore: () -> Unit,
    onLoadReplies: (AnimeComment) -> Unit,
    onDeleteComment: (AnimeComment) -> Unit,
    onOpenReport: (AnimeComment) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = SpacingTokens.horizontalPadding,
                    top = SpacingTokens.topPadding,
                    end = SpacingTokens.horizontalPadding,
                    bottom = SpacingTokens.bottomPadding
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Any total of zero or below shows the plain label without a count, so a missing or
            // unknown total never renders as "0".
            Text(
                text = if (comments.total > 0) "共 ${comments.total} 条评论" else "评论",
                color = AppTheme.colors.secondaryText,
                style = MaterialTheme.typography.bodySmall,
            )

            // The weighted spacer takes all free width, which pushes the sort chips to the end of
            // the header row.
            Spacer(Modifier.weight(1f))

            Row(horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing)) {
                // A chip is marked selected only when comments.sort equals that chip's sort, and
                // its click always sends that chip's own CommentSort.
                SortChip("最新", comments.sort == CommentSort.Latest) {
                    onSelectSort(CommentSort.Latest)
                }
                SortChip("高赞", comments.sort == CommentSort.MostLiked) {
                    onSelectSort(CommentSort.MostLiked)
                }
                SortChip("最多回复", comments.sort == CommentSort.MostReplies) {
                    onSelectSort(CommentSort.MostReplies)
                }
            }
        }

        when {
            // The when branches are checked in order: Loading and Error replace the whole body
            // even if items are already present, and the empty state is shown only when the status
            // is neither.
            comments.status == PlayCommentsStatus.Loading -> {
                CommentSkeleton()
            }

            comments.status == PlayCommentsStatus.Error -> {
                // Retry reuses onLoadMore, the same callback the list footer triggers.
                CommentErrorState(onLoadMore)
            }

            comments.items.isEmpty() -> {
                CommentEmptyState()
            }

            else -> {
                // replyThread is null for any comment with no entry in replyThreads. countLoading
                // and isReported are true only while the comment's id is in the matching id set.
                comments.items.forEach { item ->
                    CommentCard(
                        comment = item,
                        replyThread = comments.replyThreads[item.id],
                        replyToNameHints = comments.replyToNameHints,
                        countLoading = item.id in comments.pendingLikeIds,
                        isReported = item.id in comments.reportedCommentIds,
                        onLike = { onToggleLike(item) },
                        onReply = onRequestReply,
                        onLoadReplies = { onLoadReplies(item) },
                        onDelete = { onDeleteComment(item) },
                        onReport = { onOpenReport(item) }
                    )
                }

                // Branch order sets priority: loadingMore beats loadMoreError, which beats
                // hasNextCursor. With loadingMore and loadMoreError both true, the footer reads
                // "正在加载更多".
                val loadStateText = when {
                    comments.loadingMore -> "正在加载更多"
                    comments.loadMoreError -> "加载更多失败，点击重试"
                    else -> {
                        if (comments.hasNextCursor) "加载更多评论" else "没有更多评论了"
                    }
                }

                Text(
                    text = loadStateText,
                    color = AppTheme.colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            // The footer only reacts to taps while more comments can be loaded.
                            if (comments.hasNextCursor && !comments.loadingMore) {
                                // With key Unit, the tap detector stays in place across
                                // recompositions while this branch is chosen. It is removed only
                                // when hasNextCursor turns false or loadingMore turns true.
                                Modifier.pointerInput(Unit) {
                                    detectTapGestures(onTap = { onLoadMore() })
                                }
                            } else {
                                Modifier
                            }
                        )
                        .padding(SpacingTokens.contentPadding)
                )
            }
        }
    }
}

fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Forwards every argument to CommentCard in the pairing written in this call, not by matching
 * names. For example, showReplies feeds countLoading, enabled feeds isReported, onReply feeds
 * onLike and onCopy feeds onReport.
 */
@Composable
fun renderComments(
    comment: AnimeComment,
    replyState: CommentReplyThreadUiState,
    extras: Map<Long, String>,
    showReplies: Boolean,
    enabled: Boolean,
    onReply: () -> Unit,
    onDismiss: () -> Unit,
    onAction: (CommentReplyTarget) -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier,
) = CommentCard(
    comment = comment,
    replyThread = replyState,
    replyToNameHints = extras,
    countLoading = showReplies,
    isReported = enabled,
    onLike = onReply,
    onLoadReplies = onDismiss,
    onReply = onAction,
    onReport = onCopy,
    onDelete = onDelete,
    modifier = modifier,
)

fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The line's centre sits half a stroke above the bottom, so the whole 1dp stroke stays inside the
 * bounds. At 2px per dp the stroke is 2px wide and its centre is at height − 1.
 */
fun drawDivider(color: Color, drawScope: DrawScope) {
    val strokePx = with(drawScope) { 1.dp.toPx() }
    drawScope.drawLine(
        color,
        Offset(0f, drawScope.size.height - strokePx / 2),
        Offset(drawScope.size.width, drawScope.size.height - strokePx / 2),
        strokePx,
    )
}

/**
 * Builds the reply target from the reply's own id and author name, so the composer addresses that
 * reply rather than its parent comment.
 */
fun onReplyClick(
    onReply: (CommentReplyTarget) -> Unit,
    replyState: CommentReplyThreadUiState?,
    onContinue: () -> Unit,
    reply: AnimeComment,
) = notifyAndContinue(onReply, replyState, onContinue, CommentReplyTarget(reply.id, reply.author.name))

fun dismissDialog(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * The flag is cleared before copying, so the dialog is already set to close when the toast
 * appears. The comment's content goes to the clipboard as plain text under the label "comment".
 */
fun copyComment(context: Context, comment: AnimeComment, state: MutableState<Boolean>) {
    state.value = false
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("comment", comment.content))
    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
}

/**
 * The flag is set to false before action runs, so the action already sees the dialog as dismissed.
 */
fun dismissAndRun(action: () -> Unit, state: MutableState<Boolean>) {
    state.value = false
    action()
}

/**
 * The flag is cleared in both cases; skip only decides whether action runs.
 */
fun dismissAndRunUnless(skip: Boolean, action: () -> Unit, state: MutableState<Boolean>) {
    state.value = false
    if (!skip) action()
}

/**
 * onReply always runs first. onContinue then runs unless replyState exists and is expanded: a null
 * replyState or isExpanded == false both reach onContinue.
 */
fun notifyAndContinue(
    onReply: (CommentReplyTarget) -> Unit,
    replyState: CommentReplyThreadUiState?,
    onContinue: () -> Unit,
    target: CommentReplyTarget,
) {
    onReply(target)
    if (replyState?.isExpanded == true) return
    onContinue()
}

/**
 * Same flow as onReplyClick, but the target is the top-level comment's id and author name.
 */
fun onCommentAction(
    comment: AnimeComment,
    onReply: (CommentReplyTarget) -> Unit,
    replyState: CommentReplyThreadUiState?,
    onContinue: () -> Unit,
) = notifyAndContinue(onReply, replyState, onContinue, CommentReplyTarget(comment.id, comment.author.name))

// Bottom bar for writing a comment: the reply-target chip, the text input
// (its decoration shows the mute notice) and the send button.
@Composable
internal fun CommentComposerBar(
    sending: Boolean,
    status: Int,
    mutedUntil: String?,
    muteReason: String?,
    replyTarget: CommentReplyTarget?,
    onClearReplyTarget: () -> Unit,
    onPost: (String, Long?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the draft across recreation of the screen, for example a rotation,
    // because the state holds a plain String.
    val inputText = rememberSaveable { commentTextState() }
    val dividerColor = AppTheme.palette.surface
    // Any non-null mutedUntil counts as muted. This code never compares the date with the current
    // time.
    val isMuted = mutedUntil != null
    val muteHintText = mutedUntil?.let {
        // If the date cannot be formatted, a fixed fallback label is used instead. The reason part
        // is added only when muteReason is neither null nor blank.
        val displayTime = TimeFormatter.formatDateTimeString(it) ?: "到期"
        val reasonPart = if (!muteReason.isNullOrBlank()) "，原因：$muteReason" else ""
        "你已被禁言至 $displayTime$reasonPart"
    }

    // The system-bar and keyboard insets are applied before the inner padding, so the bar's
    // content stays above both the navigation bar and the on-screen keyboard.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .drawBehind { drawTopDivider(dividerColor) }
            .navigationBarsPadding()
            .imePadding()
            .padding(
                horizontal = SpacingTokens.horizontal,
                vertical = SpacingTokens.vertical,
            ),
        verticalArrangement = Arrangement.Top,
    ) {
        // The reply chip appears only while a reply target is set. Tapping its close icon asks the
        // caller to clear the target and does not touch the draft text.
        if (replyTarget != null) {
            val replyBg = AppTheme.palette.chip
            Row(
                modifier = Modifier
                    .padding(bottom = SpacingTokens.vertical)
                    .clip(shape = MaterialTheme.shapes.small)
                    .background(color = replyBg)
                    .padding(
                        horizontal = SpacingTokens.vertical,
                        vertical = SpacingTokens.small,
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
            ) {
                Text(
                    text = "回复 @${replyTarget.authorName}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Icon(
                    painter = painterResource(AppIcons.close),
                    contentDescription = "取消回复",
                    tint = AppTheme.palette.secondary,
                    modifier = Modifier
                        .size(14.dp)
                        .pointerInput(Unit) {
                            detectTapGestures(onTap = { onClearReplyTarget() })
                        },
                )
            }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.vertical),
        ) {
            val textValue = commentText(inputText)
            // A nonzero status disables input; CommentInputDecorator reads that same value as the
            // remaining cooldown in seconds.
            val isEnabled = !sending && status == 0 && !isMuted

            BasicTextField(
                value = textValue,
                onValueChange = { value -> onCommentTextChange(inputText, value) },
                modifier = Modifier.weight(1f),
                enabled = isEnabled,
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = AppTheme.palette.text),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { innerTextField ->
                    CommentInputDecorator(
                        replyTarget = replyTarget,
                        placeholder = muteHintText,
                        cooldownSeconds = status,
                        state = inputText,
                        innerTextField = innerTextField,
                    )
                },
            )

            // canSend adds a non-blank check to the rules for isEnabled. With status 0, not
            // sending and not muted, a draft of "   " still leaves the button grey and without a
            // tap handler.
            val canSend = !commentText(inputText).isBlank() && !sending && status == 0 && !isMuted
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(
                        if (canSend) MaterialTheme.colorScheme.primary else AppTheme.palette.disabled,
                    )
                    .then(
                        if (canSend) {
                            // The detector restarts when the text or the reply target changes, so
                            // a tap posts with the current replyTarget. It sends the trimmed text
                            // and the target's comment id, or null for a top-level comment, then
                            // empties the draft. The reply target itself is left as it is.
                            Modifier.pointerInput(textValue, replyTarget) {
                                detectTapGestures(onTap = {
                                    onPost(
                                        commentText(inputText).trim(),
                                        replyTarget?.commentId,
                                    )
                                    setCommentText(inputText, "")
                                })
                            }
                        } else {
                            Modifier
                        },
                    )
                    .testTag("comment-send"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(AppIcons.send),
                    contentDescription = "发送",
                    tint = if (canSend) AppTheme.palette.onPrimary else AppTheme.palette.secondary,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}

// This file holds part of the play screen's comment UI: text state helpers for the
// comment input, a divider drawing helper, the input field decorator, and the
// empty and error states shown when there are no comments or loading fails.
internal fun commentTextState(): MutableState<String> = mutableStateOf("")

internal fun commentText(state: MutableState<String>): String = state.value

internal fun setCommentText(state: MutableState<String>, text: String) {
    state.value = text
}

// Draws a 1dp line along the top edge.
internal fun DrawScope.drawTopDivider(color: Color) {
    // The centre of the line is half a stroke down, so the stroke's upper edge lines up with the
    // top of the area.
    val strokeWidth = 1.dp.toPx()
    val y = strokeWidth / 2f
    drawLine(color, Offset(0f, y), Offset(size.width, y), strokeWidth)
}

// Keeps the comment text at most 2000 characters long.
internal fun onCommentTextChange(state: MutableState<String>, value: String) {
    // Longer input is cut, not refused: pasting 2500 characters keeps the first 2000 and drops the
    // rest.
    setCommentText(state, value.take(2000))
}

/**
 * The border uses the accent colour while a reply target is set. The hint shows only when the
 * draft is empty.
 */
@Composable
internal fun CommentInputDecorator(
    replyTarget: CommentReplyTarget?,
    placeholder: String?,
    cooldownSeconds: Int,
    state: MutableState<String>,
    innerTextField: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(
                0.7.dp,
                if (replyTarget != null) AppTheme.colors.borderAccent else AppTheme.colors.borderMuted,
                CircleShape,
            )
            .padding(horizontal = SpacingTokens.small(), vertical = SpacingTokens.medium()),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (commentText(state).isEmpty()) {
            // Hint priority is the mute message first, then the cooldown, then the default prompt.
            // For example, with placeholder null and cooldownSeconds 5, the hint asks the user to
            // wait 5 seconds.
            Text(
                placeholder ?: if (cooldownSeconds > 0) "请 $cooldownSeconds 秒后再评论" else "发一条友善的评论",
                color = AppTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The inner field is drawn after the hint, so the cursor and typed text sit on top of it
        // in the same box.
        innerTextField()
    }
}

@Composable
internal fun CommentEmptyState() {
    // Static layout with no parameters: an icon in a tinted circle above a title and a subtitle,
    // centred horizontally.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SpacingTokens.large(), vertical = SpacingTokens.extraLarge()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(AppTheme.colors.surfaceMuted),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(AppIcons.IconResources.emptyIcon()),
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Text(
            "还没有评论",
            modifier = Modifier.padding(top = SpacingTokens.medium()),
            color = AppTheme.colors.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "看完这一集，说点什么吧",
            modifier = Modifier.padding(top = SpacingTokens.extraSmall()),
            color = AppTheme.colors.textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun CommentErrorState(onRetry: () -> Unit) {
    // Fills the width with its own vertical padding; any retry goes straight to onRetry.
    XfdmErrorState(
        title = "评论暂时无法加载",
        message = "请检查网络后重试",
        painter = painterResource(AppIcons.IconResources.errorIcon()),
        actionLabel = "重试",
        onAction = onRetry,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SpacingTokens.extraLarge()),
    )
}

// 沿左边缘绘制一条 2dp 宽的竖线
internal fun DrawScope.drawCenterLine(color: Color) {
    val stroke = 2.dp.toPx()
    val x = stroke / 2f
    drawLine(
        color = color,
        start = Offset(x, 0f),
        end = Offset(x, size.height),
        strokeWidth = stroke
    )
}

@Composable
fun CommentReportSheet(
    onDismiss: () -> Unit,
    onSelectReason: (CommentReportReason) -> Unit
) {
    // The sheet is passed a fixed true for its visibility, so the caller shows or hides it by
    // composing it or not. onDismiss handles closing requests.
    XfdmBottomSheet(
        true,
        onDismissRequest = onDismiss,
        title = "举报评论",
        text = "请选择最符合的问题类型"
    ) {
        // Every reason except the last gets a divider: with four entries, indices 0 to 2 have one
        // and index 3 does not. The row label is the reason's code value as it is.
        CommentReportReason.entries.forEachIndexed { index, reason ->
            XfdmSheetActionRow(
                label = reason.code,
                onClick = { onSelectReason(reason) },
                iconRes = IconResources.reportIcon(),
                divider = index < CommentReportReason.entries.lastIndex
            )
        }
    }
}

@Composable
fun CommentSkeleton() {
    val shimmerColor = MaterialTheme.colorScheme.surfaceVariant
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("comment-skeleton")
            .padding(horizontal = SpacingTokens.screenHorizontal(), vertical = SpacingTokens.screenVertical()),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.screenHorizontal()),
        horizontalAlignment = Alignment.Start
    ) {
        // Each pair gives the title bar's and the body bar's width as fractions of the text
        // column. For example, 0.35f to 0.92f makes a title bar 35% wide over a body bar 92% wide.
        listOf(
            0.35f to 0.92f,
            0.28f to 0.8f,
            0.4f to 0.88f
        ).forEach { (titleFraction, bodyFraction) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.rowSpacing()),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(shimmerColor)
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(SpacingTokens.innerSpacing())
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(titleFraction)
                            .height(10.dp)
                            .clip(MaterialTheme.shapes.extraSmall)
                            .background(shimmerColor)
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(bodyFraction)
                            .height(12.dp)
                            .clip(MaterialTheme.shapes.extraSmall)
                            .background(shimmerColor)
                    )
                }
            }
        }
    }
}
