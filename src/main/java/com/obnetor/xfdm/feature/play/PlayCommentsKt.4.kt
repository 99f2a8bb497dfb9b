package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import icons.AppIcons
import com.obnetor.xfdm.core.ui.component.errorState
import theme.AppTheme
import theme.SpacingTokens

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
    val strokeWidth = 1.dp.toPx()
    // Offsetting by half the stroke keeps the whole line inside the top edge; at 2x density, 1dp
    // is 2px, y is 1px and the stroke covers 0 to 2px instead of being half clipped above 0.
    val y = strokeWidth / 2f
    drawLine(color, Offset(0f, y), Offset(size.width, y), strokeWidth)
}

// Keeps the comment text at most 2000 characters long.
internal fun onCommentTextChange(state: MutableState<String>, value: String) {
    // Longer input, such as a paste, is cut to its first 2000 chars rather than rejected.
    setCommentText(state, value.take(2000))
}

@Composable
internal fun CommentInputDecorator(
    replyTarget: CommentReplyTarget?,
    placeholder: String?,
    cooldownSeconds: Int,
    state: MutableState<String>,
    innerTextField: @Composable () -> Unit,
) {
    // The accent border marks that a reply target is set.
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
        // Reading the state here makes the placeholder show and hide as the text changes.
        if (commentText(state).isEmpty()) {
            // An explicit placeholder wins; otherwise the cooldown message shows only while
            // cooldownSeconds is above zero.
            Text(
                placeholder ?: if (cooldownSeconds > 0) "请 $cooldownSeconds 秒后再评论" else "发一条友善的评论",
                color = AppTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // This must run even when the text is empty, or the field has no cursor or input; placed
        // last, it draws above the placeholder.
        innerTextField()
    }
}

@Composable
internal fun CommentEmptyState() {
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
            // The icon is decorative, so it has no content description; the text below carries the
            // meaning.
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
    errorState(
        title = "评论暂时无法加载",
        description = "请检查网络后重试",
        icon = painterResource(AppIcons.IconResources.errorIcon()),
        actionLabel = "重试",
        onAction = onRetry,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SpacingTokens.extraLarge()),
    )
}
