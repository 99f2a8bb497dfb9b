package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.timeformat.TimeFormatter
import icons.AppIcons
import kotlinx.coroutines.delay
import theme.AppTheme
import theme.SpacingTokens
import java.time.Instant
import java.time.ZoneId

@Composable
private fun FullscreenCenterTransport(
    isPlaying: Boolean,
    prevEnabled: Boolean,
    nextEnabled: Boolean,
    onPreviousRequest: () -> Unit,
    onPlayPauseRequest: () -> Unit,
    onNextRequest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.extendedColors
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.extraLarge),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        update(
            visible = prevEnabled,
            tooltip = "上一集",
            shortcutPrevious = true,
            onClick = onPreviousRequest,
        )

        Box(
            modifier = Modifier
                .size(LargeButtonSize)
                .alpha(if (shouldDimPlayPause()) 0.35f else 1f)
                .clip(CircleShape)
                .background(colors.mediaScrim.copy(alpha = 0.34f))
                .clickable(onClick = onPlayPauseRequest),
            contentAlignment = Alignment.Center,
        ) {
            // The icon shows the action a tap performs: pause while playing, play otherwise.
            Icon(
                painter = painterResource(if (isPlaying) AppIcons.pause else AppIcons.play),
                contentDescription = if (isPlaying) "暂停" else "播放",
                modifier = Modifier.size(32.dp),
                tint = colors.onMedia,
            )
        }

        update(
            visible = nextEnabled,
            tooltip = "下一集",
            onClick = onNextRequest,
        )
    }
}

internal val ButtonSize = 48.dp
private val LargeButtonSize = 72.dp

@Composable
private fun FullscreenClock() {
    val colors = AppTheme.extendedColors
    // Seeded with the current time so the clock is filled before the first boundary tick.
    var label by remember { mutableStateOf(TimeFormatter.formatTime(Instant.now())) }
    // Keyed on Unit, so the loop starts once and is cancelled only when the clock leaves
    // composition.
    LaunchedEffect(Unit) {
        while (true) {
            // Wake up on the next minute boundary so the clock flips with the system time.
            val millisToNextMinute = 60_000L - (System.currentTimeMillis() % 60_000L)
            // Recomputed on every pass so the wait never drifts. Example: at 12:00:59.250 the
            // remainder is 59_250, so it sleeps 750 ms; exactly on a boundary it sleeps the full
            // 60_000 ms, never zero.
            delay(millisToNextMinute)
            label = TimeFormatter.formatTime(Instant.now())
        }
    }
    Text(
        label,
        color = colors.onMedia,
        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
        style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(horizontal = SpacingTokens.medium),
    )
}

fun PlayAdFreeLeaseStatus.formatValidUntil(
    zoneId: ZoneId = ZoneId.systemDefault(),
): String {
    // expiresAt is rendered in zoneId, which defaults to the device zone; pass a fixed zone for
    // stable output.
    return "有效至 ${TimeFormatter.formatDateTime(expiresAt, zoneId)}"
}
