package com.obnetor.xfdm.feature.play

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import comment.model.Comment

fun readFlag(state: MutableState<Boolean>): Boolean = state.value

@Composable
fun renderComments(
    comment: Comment,
    replyState: CommentReplyThreadUiState,
    extras: Map<String, Any?>,
    showReplies: Boolean,
    enabled: Boolean,
    onReply: () -> Unit,
    onDismiss: () -> Unit,
    onAction: (Comment) -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier,
) = CommentCard(
    comment = comment,
    replyState = replyState,
    extras = extras,
    showReplies = showReplies,
    enabled = enabled,
    onReply = onReply,
    onDismiss = onDismiss,
    onAction = onAction,
    onCopy = onCopy,
    onDelete = onDelete,
    modifier = modifier,
)

fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun drawDivider(color: Color, drawScope: DrawScope) {
    // The line is centred half a stroke above the bottom edge so the whole stroke stays inside the
    // bounds; at 2 px per dp it is 2 px wide and drawn at height - 1.
    val strokePx = with(drawScope) { 1.dp.toPx() }
    drawScope.drawLine(
        color,
        Offset(0f, drawScope.size.height - strokePx / 2),
        Offset(drawScope.size.width, drawScope.size.height - strokePx / 2),
        strokePx,
    )
}

fun onReplyClick(
    onReply: (CommentReplyTarget) -> Unit,
    replyState: CommentReplyThreadUiState?,
    onContinue: () -> Unit,
    reply: Comment,
) = notifyAndContinue(onReply, replyState, onContinue, CommentReplyTarget(reply.id, reply.author.name))

fun dismissDialog(state: MutableState<Boolean>) {
    state.value = false
}

fun copyComment(context: Context, comment: Comment, state: MutableState<Boolean>) {
    // The flag is cleared before copying, so the dialog closes even if the clipboard call throws.
    state.value = false
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("comment", comment.content))
    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
}

fun dismissAndRun(action: () -> Unit, state: MutableState<Boolean>) {
    state.value = false
    action()
}

fun dismissAndRunUnless(skip: Boolean, action: () -> Unit, state: MutableState<Boolean>) {
    // The flag is cleared whether or not the action is skipped.
    state.value = false
    if (!skip) action()
}

fun notifyAndContinue(
    onReply: (CommentReplyTarget) -> Unit,
    replyState: CommentReplyThreadUiState?,
    onContinue: () -> Unit,
    target: CommentReplyTarget,
) {
    // The reply target is always reported first; onContinue runs only when the thread is not
    // already expanded, and a null state counts as not expanded.
    onReply(target)
    if (replyState?.isExpanded() == true) return
    onContinue()
}

fun onCommentAction(
    comment: Comment,
    onReply: (CommentReplyTarget) -> Unit,
    replyState: CommentReplyThreadUiState?,
    onContinue: () -> Unit,
) = notifyAndContinue(onReply, replyState, onContinue, CommentReplyTarget(comment.id, comment.author.name))
