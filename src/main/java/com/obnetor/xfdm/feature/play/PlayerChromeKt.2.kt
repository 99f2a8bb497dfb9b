package com.obnetor.xfdm.feature.play

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.feature.play.watchtogether.LocalPlaybackGuard
import icons.AppIcons
import theme.AppTheme
import theme.ExtendedColors
import theme.SpacingTokens

// ── Private / inner models / composables ─────────────────────────────────────
private val ButtonSize = 48.dp

private val LargeButtonSize = 72.dp

@Composable
private fun AnimatedVisibilityScope.DanmakuSendButton(
    onClick: () -> Unit,
    colors: ExtendedColors,
) {
    // The outer box keeps at least a 48dp-tall, 180dp-wide touch area, capped at 300dp wide. The
    // visible pill inside is only 34dp tall.
    Box(
        Modifier
            .widthIn(max = 300.dp)
            .sizeIn(minWidth = 180.dp, minHeight = ButtonSize)
            .clip(CircleShape)
            .semantics(mergeDescendants = false) {
                contentDescription = "发送弹幕"
                role = Role.Button
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(34.dp)
                .clip(CircleShape)
                .background(colors.onMedia.copy(alpha = 0.14f))
                .padding(
                    start = SpacingTokens.innerStart,
                    end = SpacingTokens.innerEnd,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "发个友善的弹幕~",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                color = colors.onMedia.copy(alpha = 0.55f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Box(
                modifier = Modifier
                    .height(26.dp)
                    .clip(CircleShape)
                    .background(Brush.horizontalGradient(colors.brandGradient))
                    .padding(
                        horizontal = SpacingTokens.innerStart,
                        vertical = 0.dp,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "发送",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.onMedia,
                )
            }
        }
    }
}

@Composable
private fun DanmakuToggleIcon(
    enabled: Boolean,
    colors: ExtendedColors,
) {
    // With a null description, the icon says nothing to accessibility services on its own.
    Icon(
        painter = painterResource(if (enabled) AppIcons.danmakuOn else AppIcons.danmakuOff),
        contentDescription = null,
        modifier = Modifier.size(23.dp),
        tint = colors.onMedia,
    )
}

/**
 * Returns the bare Modifier when disabled, so chaining the result adds no insets.
 */
private fun safeDrawingPaddingIf(enabled: Boolean): Modifier {
    return if (enabled) {
        Modifier.safeDrawingPadding()
    } else {
        Modifier
    }
}

private fun chromeButtonSize(large: Boolean): Dp {
    return if (large) LargeButtonSize else ButtonSize
}

private val PlayAdFreeLeaseStatus.formatRemaining: String
    get() {
        // Whole hours and leftover minutes; for example, 125 gives "剩余 2 小时 5 分钟", 120 gives "剩余 2
        // 小时", and 0 or any negative value gives "剩余 1 分钟".
        val hours = remainingMinutes / 60L
        val minutes = remainingMinutes % 60L
        return when {
            hours > 0L && minutes > 0L -> "剩余 $hours 小时 $minutes 分钟"
            hours > 0L -> "剩余 $hours 小时"
            // Never show less than one minute.
            else -> "剩余 ${minutes.coerceAtLeast(1L)} 分钟"
        }
    }

@Composable
private fun transportLocked(): Boolean {
    // Transport counts as locked whenever the current playback guard does not allow local control.
    return !LocalPlaybackGuard.current.allowsLocalControl()
}

@Composable
private fun FullscreenEpisodeStepButton(
    enabled: Boolean,
    contentDescription: String,
    flipped: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = AppTheme.extendedColors
    Box(
        modifier = Modifier
            .size(56.dp)
            .alpha(if (enabled && !transportLocked()) 1f else 0.35f)
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(AppIcons.skipNext),
            contentDescription = contentDescription,
            modifier = Modifier
                .size(30.dp)
                .graphicsLayer(scaleX = if (flipped) -1f else 1f),
            tint = colors.onMedia,
        )
    }
}
