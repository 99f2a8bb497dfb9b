package com.obnetor.xfdm.feature.play

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import icons.AppIcons
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

@Composable
fun FullscreenDanmakuRow(
    danmakuEnabled: Boolean,
    fullscreen: Boolean = false,
    onDanmakuClick: () -> Unit,
    onDanmakuSettingsClick: () -> Unit,
    onFullscreenClick: () -> Unit,
) {
    val colors = AppTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing())) {
            // The visible pill is only 34dp tall, so this outer box keeps the tap target at least
            // 48dp high. Clipping before clickable keeps the ripple circular.
            Box(
                Modifier
                    .sizeIn(minHeight = Dp(48f))
                    .clip(CircleShape)
                    .semantics { danmakuToggleSemantics(danmakuEnabled) }
                    .clickable(onClick = onDanmakuClick),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    Modifier
                        .height(Dp(34f))
                        .clip(CircleShape)
                        .background(colors.onMedia.copy(alpha = if (danmakuEnabled) 0.22f else 0.1f))
                        .padding(horizontal = SpacingTokens.horizontalPadding()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing()),
                ) {
                    // No content description here, because the enclosing box already carries the
                    // toggle's semantics.
                    Icon(
                        painterResource(if (danmakuEnabled) AppIcons.danmakuOn else AppIcons.danmakuOff),
                        null,
                        Modifier.size(Dp(18f)),
                        tint = colors.onMedia.copy(alpha = if (danmakuEnabled) 1f else 0.4f),
                    )
                    Text(
                        "弹幕", color = colors.onMedia.copy(alpha = if (danmakuEnabled) 1f else 0.4f),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Medium,
                        textDecoration = if (danmakuEnabled) TextDecoration.None else TextDecoration.LineThrough,
                    )
                }
            }
            // The settings label exists only while danmaku is on, and it grows from and collapses
            // toward the start edge so the toggle beside it stays put.
            AnimatedVisibility(
                visible = danmakuEnabled,
                enter = expandHorizontally(animationSpec = androidx.compose.animation.core.tween(durationMillis = 350, easing = MotionTokens.enterEasing()), expandFrom = Alignment.Start),
                exit = shrinkHorizontally(animationSpec = androidx.compose.animation.core.tween(durationMillis = 350, easing = MotionTokens.exitEasing()), shrinkTowards = Alignment.Start),
            ) {
                DanmakuSettingsLabel(onClick = onDanmakuSettingsClick, colors = colors)
            }
        }
        // Takes all leftover width so the fullscreen button sits at the far end of the row.
        Spacer(Modifier.weight(1f))
        ActionButton(
            icon = { FullscreenIcon(fullscreen, colors) },
            text = if (fullscreen) "进入全屏" else "退出全屏",
            size = Dp(48f),
            onClick = onFullscreenClick,
        )
    }
}

/**
 * The description names the action a tap performs, not the current state, so an enabled toggle
 * reads "关闭弹幕".
 */
private fun SemanticsPropertyReceiver.danmakuToggleSemantics(danmakuEnabled: Boolean) {
    contentDescription = if (danmakuEnabled) "关闭弹幕" else "开启弹幕"
    role = Role.Button
}

/**
 * Negative positions clamp to 0:00 and partial seconds are dropped, so 59_999 ms shows "0:59".
 * Minutes never roll into hours: 3_725_000 ms shows "62:05".
 */
fun formatDuration(positionMs: Long): String {
    val totalSeconds = (positionMs / 1000).coerceAtLeast(0L)
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "%d:%02d".format(minutes, seconds)
}

// Whole values are shown without a decimal part, e.g. "2x" instead of "2.0x".
fun formatMultiplier(value: Float): String {
    // A remainder of zero means no fractional part, so 2f gives "2x" while 1.5f gives "1.5x".
    return if (value % 1f == 0f) {
        "${value.toInt()}x"
    } else {
        "${value}x"
    }
}
