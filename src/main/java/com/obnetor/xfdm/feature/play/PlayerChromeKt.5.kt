package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import theme.AppShapes
import theme.XfdmTheme

val ButtonSize = 48.dp

val LargeButtonSize = 72.dp

/**
 * 底部进度条。
 *
 * 设计原则：
 *  - 用 **本地状态 `ui`** 决定展示位置（而不是直接信任 `positionMs`）。
 *
 * @param isCompact 为 true → 滑块 16dp + 触控高度 20dp；其它 → 滑块 13dp + 触控高度 16dp。
 */
@Composable
fun ChromeProgressBar(
    positionMs: Long,
    durationMs: Long,
    bufferedPositionMs: Long,
    isCompact: Boolean,
    isSeekInProgress: Boolean,
    onSeek: (Long) -> Unit,
    onPreviewPositionMs: (Long?) -> Unit,
    onSeekingChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val extendedColors = XfdmTheme.extendedColors
    val trackBackground = extendedColors.brandGradient
    val playerPositionFraction = SeekUiStates.fractionOf(positionMs, durationMs)
    val bufferedFraction = SeekUiStates.fractionOf(bufferedPositionMs, durationMs)
    var ui by remember { mutableStateOf(PlayerState()) }
    var trackWidthPx by remember { mutableIntStateOf(0) }
    // The gesture handler outlives recompositions and is not keyed on onSeek, so it must call the
    // latest callback through this holder.
    val currentOnSeek by rememberUpdatedState(onSeek)
    val fraction = ui.coerceFraction(playerPositionFraction)
    val previewMs = ui.resolveSeekPosition(durationMs)
    val hitHeightDp = if (isCompact) 20.dp else 16.dp
    val baseTrackHeightDp = if (isCompact) 4.dp else 3.5.dp
    // The track thickens while dragging.
    val trackHeightDp = if (ui.isDragging) (if (isCompact) 6.dp else 5.dp) else baseTrackHeightDp
    val thumbSizeDp = if (isCompact) 16.dp else 13.dp
    // 为 true 时不响应拖拽，并隐藏滑块
    val seekDisabled = isSeekDisabled()

    // 预览位置传递：仅在预览位置变化时通知外层。
    LaunchedEffect(previewMs) { onPreviewPositionMs(previewMs) }

    // 拖拽状态传递：模式变化时通知外层是否正在拖拽。
    LaunchedEffect(ui.mode) { onSeekingChange(ui.mode == SeekUiMode.Dragging) }

    // 收敛：根据真实进度与跳转状态更新本地状态。
    LaunchedEffect(positionMs, durationMs, isSeekInProgress, ui.mode) {
        ui =
            SeekUiStates.settleSeek(
                state = ui,
                actualPositionMs = positionMs,
                durationMs = durationMs,
                isSeekInProgress = isSeekInProgress,
            )
    }

    // 跳转提交后保留时间：
    //  - [ui.mode == PendingSeek] 表示本地已发起跳转；
    //  - 2.5s 后仍未开始跳转 → 回到正常状态。
    LaunchedEffect(ui.mode, isSeekInProgress) {
        if (ui.mode == SeekUiMode.PendingSeek && !isSeekInProgress) {
            // Any change to the mode or to isSeekInProgress cancels this wait. markPlaying
            // therefore only runs if the seek is still pending and has not started after the full
            // 2.5 s.
            delay(2500)
            ui = SeekUiStates.markPlaying(ui)
        }
    }

    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(hitHeightDp)
                .testTag("player-chrome-progress")
                .onGloballyPositioned { trackWidthPx = it.size.width }
                .pointerInput(durationMs, isCompact, seekDisabled) {
                    // With an unknown duration or seeking disabled, no gesture handler is
                    // installed. Changing any key restarts the handler.
                    if (durationMs <= 0 || seekDisabled) return@pointerInput
                    awaitEachGesture {
                        // ui is read and written through lambdas because this pointerInput block
                        // is not restarted when ui changes. A captured value would go stale.
                        chromeProgressBarGesture(
                            durationMs = durationMs,
                            isCompact = isCompact,
                            readUi = { ui },
                            updateUi = { ui = it },
                            currentOnSeek = currentOnSeek,
                        )
                    }
                },
        contentAlignment = Alignment.CenterStart,
    ) {
        // 轨道（基础底色）
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(trackHeightDp)
                    .clip(AppShapes.pill)
                    .background(extendedColors.onMedia.copy(alpha = 0.24f)),
        )
        // 已缓冲区域
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(bufferedFraction)
                    .height(trackHeightDp)
                    .clip(AppShapes.pill)
                    .background(extendedColors.onMedia.copy(alpha = 0.3f)),
        )
        // 已播放/预览区域
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(fraction)
                    .height(trackHeightDp)
                    .clip(AppShapes.pill)
                    .background(
                        @Suppress("MagicNumber")
                        if (trackBackground.size >= 2) {
                            // A horizontal gradient needs at least two colors. The fallback
                            // repeats primary to get a solid fill.
                            Brush.horizontalGradient(trackBackground)
                        } else {
                            Brush.horizontalGradient(colors = listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primary))
                        },
                    ),
        )
        // 滑块圆点（随 fraction 位置）
        Box(
            modifier =
                Modifier
                    .offset {
                        val widthPx = trackWidthPx
                        // Before the first layout pass the width is 0, so no offset is applied.
                        if (widthPx <= 0) {
                            IntOffset.Zero
                        } else {
                            // 圆点中心位于 fraction × 宽度，再减去半个滑块宽度
                            val thumbSizePx = thumbSizeDp.toPx()
                            // The thumb's center sits at fraction × width, so half the thumb width
                            // is subtracted. For example, a 400 px track with a 40 px thumb at
                            // fraction 0.5 gives 200 − 20 = 180.
                            val xPx = (fraction * widthPx - thumbSizePx / 2f).toInt()
                            // Clamps the thumb to [0, width − thumb], so it stays inside the
                            // track. In the example, fraction 0 gives −20 → 0 and fraction 1 gives
                            // 380 → 360. The upper bound is floored at 0 for tracks narrower than
                            // the thumb.
                            val safeX = xPx.coerceIn(0, (widthPx - thumbSizePx).toInt().coerceAtLeast(0))
                            IntOffset(x = safeX, y = 0)
                        }
                    }
                    .size(thumbSizeDp)
                    .alpha(if (seekDisabled) 0f else 1f)
                    .clip(CircleShape)
                    .background(extendedColors.onMedia),
        )
    }
}
