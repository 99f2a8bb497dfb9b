package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import theme.AppTheme
import theme.SpacingTokens

/**
 * Bottom control bar for fullscreen playback: a danmaku row above a row with the time, progress
 * bar, speed, video enhancement and optional episode and selection buttons.
 */
@Composable
fun FullscreenBottomBar(
    positionMs: Long,
    durationMs: Long,
    bufferedMs: Long,
    speed: Float,
    videoEnhancementEnabled: Boolean,
    videoEnhancementStatus: VideoEnhancementStatus,
    danmakuEnabled: Boolean,
    selection: ChromeSelection,
    hideEpisodeSelector: Boolean = false,
    onSpeedClick: () -> Unit,
    onVideoEnhancementClick: () -> Unit,
    onEpisodeClick: () -> Unit,
    onSendDanmaku: () -> Unit,
    onDanmakuToggle: () -> Unit,
    onSelectionClick: () -> Unit,
    onDanmakuSetting: () -> Unit,
    onSeek: (Long) -> Unit,
    progressBarEnabled: Boolean,
    onSeekComplete: (Long) -> Unit,
    onHintTargetPositioned: ((ChromeHintTarget, Rect) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Position shown while the progress bar is being dragged; null otherwise.
    var dragPosition by remember { mutableStateOf<Long?>(null) }
    // The time label follows the drag position so it tracks the finger before a seek is committed;
    // once dragPosition is null it falls back to the player position.
    val currentPosition = dragPosition ?: positionMs
    Column(
        modifier = modifier
            .then(barBackground(true))
            .padding(
                start = SpacingTokens.barInset,
                top = SpacingTokens.barTopInset,
                end = SpacingTokens.barInset,
                bottom = SpacingTokens.barInset,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FullscreenDanmakuRow(
            danmakuEnabled = danmakuEnabled,
            hideEpisodeSelector = hideEpisodeSelector,
            onDanmakuToggle = onDanmakuToggle,
            onSendDanmaku = onSendDanmaku,
            onDanmakuSetting = onDanmakuSetting,
        )
        Spacer(Modifier.height(SpacingTokens.itemGap))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = formatDuration(currentPosition),
                color = colors.onMedia,
                style = MaterialTheme.typography.labelMedium,
            )
            // Duration is drawn at half alpha so the current position stands out.
            Text(
                text = " / ${formatDuration(durationMs)}",
                color = colors.onMedia.copy(alpha = 0.5f),
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.width(SpacingTokens.itemGap))
            // Receives positionMs rather than currentPosition; drag updates reach this row only
            // through onDrag, which feeds the time label.
            ChromeProgressBar(
                positionMs = positionMs,
                durationMs = durationMs,
                bufferedMs = bufferedMs,
                enabled = true,
                progressBarEnabled = progressBarEnabled,
                onSeek = onSeek,
                onDrag = { dragPosition = it },
                onSeekComplete = onSeekComplete,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(SpacingTokens.itemGap))
            // Each target is tagged with its ChromeHintTarget so onHintTargetPositioned can
            // receive its bounds; a null callback is passed through as is.
            ChromeSpeedTarget(
                speed = speed,
                onClick = onSpeedClick,
                modifier = withTargetPosition(Modifier, ChromeHintTarget.Speed, onHintTargetPositioned),
            )
            VideoEnhancementTarget(
                enabled = videoEnhancementEnabled,
                status = videoEnhancementStatus,
                onClick = onVideoEnhancementClick,
                modifier = withTargetPosition(
                    Modifier,
                    ChromeHintTarget.VideoEnhancement,
                    onHintTargetPositioned,
                ),
            )
            // The same flag is also given to FullscreenDanmakuRow above.
            if (!hideEpisodeSelector) {
                Spacer(Modifier.width(SpacingTokens.groupGap))
                ChromeTextButton("选集", 30.dp, onEpisodeClick)
            }
            // Shown only for the EpisodeSelection variant, independent of hideEpisodeSelector, so
            // both buttons can appear together.
            if (selection is ChromeSelection.EpisodeSelection) {
                Spacer(Modifier.width(SpacingTokens.groupGap))
                ChromeTextButton(selection.label, 30.dp, onSelectionClick)
            }
        }
    }
}
