package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

/**
 * 48dp matches the common minimum touch target size.
 */
internal val ButtonSize = 48.dp

@Composable
internal fun InlineBottomBar(
    position: Long,
    duration: Long,
    buffered: Long,
    onFullscreen: () -> Unit,
    onSeek: (Long) -> Unit,
    enabled: Boolean,
    onSeekFinished: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.extendedColors
    // Position reported by the progress bar while scrubbing; shown instead of the playback position when set.
    var previewMs by remember { mutableStateOf<Long?>(null) }
    Column(
        modifier = modifier.padding(
            start = SpacingTokens.barInset(),
            end = SpacingTokens.barInset(),
            top = SpacingTokens.barTopInset(),
            bottom = SpacingTokens.barInset(),
        ),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
        ) {
            // Falls back to the playback position whenever previewMs is null.
            Text(
                text = formatDuration(previewMs ?: position),
                color = colors.getOnMedia(),
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = " / ${formatDuration(duration)}",
                color = colors.getOnMedia().copy(alpha = 0.50f),
                style = MaterialTheme.typography.labelSmall,
            )
            // The weighted spacer takes the leftover width, pushing the fullscreen toggle to the
            // right edge.
            Spacer(modifier = Modifier.weight(1f))
            FullscreenToggle(
                onClick = onFullscreen,
                label = "全屏",
            ) {
                // No description here because the toggle already receives a label.
                Icon(
                    painter = painterResource(AppIcons.fullscreenIcon()),
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                    tint = colors.getOnMedia(),
                )
            }
        }
        // The bar always gets the real playback position; the scrub preview only reaches the time
        // label above.
        ChromeProgressBar(
            currentPositionMs = position, durationMs = duration, bufferedMs = buffered,
            held = false, enabled = enabled, onSeek = onSeek,
            onPreview = { previewMs = it }, onSeekFinished = onSeekFinished,
        )
    }
}

@Composable
internal fun InlineCenterTransport(
    playing: Boolean,
    hasPrevious: Boolean,
    hasNext: Boolean,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.extendedColors
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.transportGap()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InlineEpisodeStepButton(
            enabled = hasPrevious, label = "上一集", isPrevious = true, onClick = onPrevious,
        )
        // Clip comes before background and clickable, so both the scrim and the touch area are
        // circular rather than square.
        Box(
            modifier = Modifier
                .size(ButtonSize)
                .alpha(if (shouldDim()) 0.35f else 1f)
                .clip(CircleShape)
                .background(colors.getMediaScrim().copy(alpha = 0.34f))
                .clickable(onClick = onPlayPause),
            contentAlignment = Alignment.Center,
        ) {
            // The description names the action a tap performs, so it switches with the playing
            // state.
            Icon(
                painter = painterResource(if (playing) AppIcons.pauseIcon() else AppIcons.playIcon()),
                contentDescription = if (playing) "暂停" else "播放",
                modifier = Modifier.size(23.dp),
                tint = colors.getOnMedia(),
            )
        }
        // isPrevious is left at its default here, which marks this as the next-episode button.
        InlineEpisodeStepButton(
            enabled = hasNext, label = "下一集", onClick = onNext,
        )
    }
}
