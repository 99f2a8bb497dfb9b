package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import icons.AppIcons
import app.timeformat.TimeFormatter
import coil3.compose.AsyncImage
import comment.model.Comment
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.core.ui.component.XfdmDialogTone
import com.obnetor.xfdm.core.ui.component.XfdmSheetActionRow
import theme.SpacingTokens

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
    XfdmBottomSheet(isVisible = isVisible, onDismiss = onDismiss, title = "评论操作") {
        // When locked, copying leaves the sheet open, and copy is the only row shown.
        XfdmSheetActionRow(
            label = "复制",
            onClick = onCopy,
            icon = AppIcons.copyIcon(),
            autoDismissSheet = !isLocked,
        )
        if (!isLocked && canDelete) {
            XfdmSheetActionRow(
                label = "删除",
                onClick = onDelete,
                icon = AppIcons.deleteIcon(),
                tone = XfdmDialogTone.Danger,
                autoDismissSheet = true,
            )
        }
        // Reporting never closes the sheet by itself. An already reported comment still calls
        // onReport.
        if (!isLocked) {
            XfdmSheetActionRow(
                label = if (isReported) "已举报" else "举报",
                onClick = onReport,
                icon = AppIcons.reportIcon(),
                tone = if (isReported) XfdmDialogTone.Neutral else XfdmDialogTone.Danger,
                autoDismissSheet = false,
            )
        }
    }
}

@Composable
private fun CommentAvatar(
    comment: Comment,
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
        // A null or blank URL leaves only the gradient circle.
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
 * The sum is narrowed to Int and the sign bit is cleared before the modulo, so the hue is always
 * 0..359 and stays the same for the same comment. For example, a sum of 375 gives hue 15.
 */
private fun avatarHue(comment: Comment): Int =
    ((comment.id * 37 + comment.author.userId.hashCode()).toInt() and Int.MAX_VALUE) % 360

private fun formatCount(count: Int): String =
    when {
        // Counts of 10,000 and up become one decimal in units of 万, so 12,345 gives "1.2万".
        // Anything below that is shown as the plain number.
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
 * If TimeFormatter returns null, "时间未知" is shown instead.
 */
private fun formatTime(time: String): String =
    TimeFormatter.format(time) ?: "时间未知"
