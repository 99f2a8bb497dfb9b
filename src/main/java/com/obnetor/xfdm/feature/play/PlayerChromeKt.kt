/*
 * Draws a video player's overlay controls in Jetpack Compose: a top bar with title, room status
 * and actions, inline and fullscreen bottom bars with time labels and a seek bar,
 * previous/play-pause/next rows, chips and icon targets, a video enhancement toggle and a
 * rewarded-video row. Callers pass playback position, duration and buffered position in
 * milliseconds along with callbacks, and the composables only render them and report taps.
 * ChromeProgressBar keeps its own SeekUiModel state while the user scrubs. It reports the scrub
 * position upward through onPreviewPositionMs, where each bottom bar stores it and shows it in
 * place of the playback time, and it commits seeks through onSeek. Transport buttons and the seek
 * bar read the same lock through transportLocked, which asks the LocalPlaybackGuard composition
 * local whether local control is allowed.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.timeformat.TimeFormatter
import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import com.obnetor.xfdm.feature.play.watchtogether.LocalChatChromeEntry
import com.obnetor.xfdm.feature.play.watchtogether.LocalPlaybackGuard
import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaChatChromeButton
import com.obnetor.xfdm.feature.play.watchtogether.valraLiaStatusLine
import icons.AppIcons
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay
import theme.AppShapes
import theme.AppTheme
import theme.ExtendedColors
import theme.SpacingTokens
import theme.XfdmTheme

/**
 * Fullscreen transport row with mirrored episode-step buttons around a 72dp play/pause circle,
 * spaced by SpacingTokens.extraLarge. The lock from transportLocked only sets the centre button's
 * opacity to 35%. Its clickable has no enabled flag, so taps reach onPlayPauseRequest whether or
 * not transport is locked.
 */
@Composable
internal fun FullscreenCenterTransport(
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
        // The previous-episode button reuses the skip-next icon and sets flipped = true, which
        // mirrors it horizontally instead of loading a separate icon.
        FullscreenEpisodeStepButton(
            enabled = prevEnabled,
            contentDescription = "上一集",
            flipped = true,
            onClick = onPreviousRequest,
        )

        Box(
            modifier = Modifier
                .size(LargeButtonSize)
                .alpha(if (transportLocked()) 0.35f else 1f)
                .clip(CircleShape)
                .background(colors.mediaScrim.copy(alpha = 0.34f))
                .clickable(onClick = onPlayPauseRequest),
            contentAlignment = Alignment.Center,
        ) {
            // The icon and its spoken description both follow isPlaying, so the button always
            // offers the opposite action: pause while playing, play while paused.
            Icon(
                painter = painterResource(if (isPlaying) AppIcons.pause else AppIcons.play),
                contentDescription = if (isPlaying) "暂停" else "播放",
                modifier = Modifier.size(32.dp),
                tint = colors.onMedia,
            )
        }

        FullscreenEpisodeStepButton(
            enabled = nextEnabled,
            contentDescription = "下一集",
            onClick = onNextRequest,
        )
    }
}


/**
 * Wall-clock label for landscape chrome that recomputes its text once per minute, without
 * recomposing on every frame.
 */
@Composable
private fun FullscreenClock() {
    val colors = AppTheme.extendedColors
    // The first label is computed during the first composition, so the clock shows the current
    // time immediately rather than waiting for the first minute boundary.
    var label by remember { mutableStateOf(TimeFormatter.formatTime(Instant.now())) }
    // Keyed on Unit, so the loop starts once when the clock enters composition and is cancelled,
    // ending the while(true), when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            // Wake up on the next minute boundary so the clock flips with the system time.
            val millisToNextMinute = 60_000L - (System.currentTimeMillis() % 60_000L)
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

/**
 * Builds the "valid until" label by formatting expiresAt in the given zone, which defaults to the
 * device's current system zone.
 */
fun PlayAdFreeLeaseStatus.formatValidUntil(
    zoneId: ZoneId = ZoneId.systemDefault(),
): String {
    return "有效至 ${TimeFormatter.formatDateTime(expiresAt, zoneId)}"
}

// ── Private / inner models / composables ─────────────────────────────────────

@Composable
internal fun AnimatedVisibilityScope.DanmakuSendButton(
    onClick: () -> Unit,
    colors: ExtendedColors,
) {
    // The outer box is the touch target, 180 to 300dp wide and at least ButtonSize tall, and the
    // 34dp pill inside is only visual. The semantics block gives the target its own description
    // and button role. Because of the AnimatedVisibilityScope receiver, this can only be called
    // inside an AnimatedVisibility content block.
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
            // The weighted placeholder takes whatever width is left and ellipsizes on one line, so
            // the send pill on its right keeps its natural width.
            Text(
                text = "发个友善的弹幕~",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                color = colors.onMedia.copy(alpha = 0.55f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The send pill is 26dp tall with horizontal padding only, so its width follows the
            // label. It is filled with the brand gradient.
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

/**
 * Swaps between the on and off danmaku icons. The content description is null, so the enclosing
 * clickable must supply the accessible label.
 */
@Composable
private fun DanmakuToggleIcon(
    enabled: Boolean,
    colors: ExtendedColors,
) {
    Icon(
        painter = painterResource(if (enabled) AppIcons.danmakuOn else AppIcons.danmakuOff),
        contentDescription = null,
        modifier = Modifier.size(23.dp),
        tint = colors.onMedia,
    )
}

/**
 * Returns the empty Modifier when disabled, so callers can always chain it with then() and get no
 * inset change. The top chrome passes landscape, and the fullscreen bottom bar passes true.
 */
internal fun safeDrawingPaddingIf(enabled: Boolean): Modifier {
    return if (enabled) {
        Modifier.safeDrawingPadding()
    } else {
        Modifier
    }
}

/**
 * Maps the large flag to LargeButtonSize (72dp) or ButtonSize (48dp).
 */
private fun chromeButtonSize(large: Boolean): Dp {
    return if (large) LargeButtonSize else ButtonSize
}

/**
 * Splits remainingMinutes into whole hours and leftover minutes. For example, 125 gives "2 hours 5
 * minutes", 120 gives "2 hours" and 45 gives "45 minutes". Any value of zero or below falls to the
 * last branch, because Kotlin division truncates toward zero and yields hours ≤ 0 with minutes ≤
 * 0, and it shows 1 minute.
 */
internal val PlayAdFreeLeaseStatus.formatRemaining: String
    get() {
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
internal fun transportLocked(): Boolean {
    return !LocalPlaybackGuard.current.allowsLocalControl()
}

/**
 * Round 56dp episode-step button. Opacity drops to 35% when it is disabled or transport is locked,
 * but clickability is gated only by enabled. flipped mirrors the icon through a graphicsLayer
 * scaleX of -1, which leaves layout and hit area unchanged.
 */
@Composable
internal fun FullscreenEpisodeStepButton(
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


/**
 * Portrait or inline bottom bar: a time row with a fullscreen button, above a full-width
 * non-compact progress bar. It forwards seeks and seeking changes directly, and keeps only the
 * scrub preview locally.
 */
@Composable
internal fun InlineBottomBar(
    position: Long,
    duration: Long,
    buffered: Long,
    onFullscreen: () -> Unit,
    onSeek: (Long) -> Unit,
    seekInProgress: Boolean,
    onSeekingChange: (Boolean) -> Unit,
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
            // While the progress bar reports a preview position, the elapsed label shows that
            // value. Once the bar reports null, it falls back to the live position.
            Text(
                text = formatDuration(previewMs ?: position),
                color = colors.onMedia,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = " / ${formatDuration(duration)}",
                color = colors.onMedia.copy(alpha = 0.50f),
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(modifier = Modifier.weight(1f))
            ChromeIconTarget(
                onClick = onFullscreen,
                contentDescription = "全屏",
            ) {
                Icon(
                    painter = painterResource(AppIcons.fullscreenIcon()),
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                    tint = colors.onMedia,
                )
            }
        }
        // isCompact = false gives the thinner track and the 13dp thumb, and it passes
        // clickToSeekEnabled = false to the pointer handler. The inline bar therefore differs from
        // the fullscreen bar in how taps on the track are handled.
        ChromeProgressBar(
            positionMs = position, durationMs = duration, bufferedPositionMs = buffered,
            isCompact = false, isSeekInProgress = seekInProgress, onSeek = onSeek,
            onPreviewPositionMs = { previewMs = it }, onSeekingChange = onSeekingChange,
        )
    }
}

/**
 * Inline counterpart of the fullscreen transport row, with a 48dp play/pause circle, a 23dp icon
 * and theme-dependent icons. It applies the same opacity-only lock on the centre button.
 */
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
            enabled = hasPrevious, contentDescription = "上一集", flipped = true, onClick = onPrevious,
        )
        Box(
            modifier = Modifier
                .size(ButtonSize)
                .alpha(if (transportLocked()) 0.35f else 1f)
                .clip(CircleShape)
                .background(colors.mediaScrim.copy(alpha = 0.34f))
                .clickable(onClick = onPlayPause),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(if (playing) AppIcons.pauseIcon() else AppIcons.playIcon()),
                contentDescription = if (playing) "暂停" else "播放",
                modifier = Modifier.size(23.dp),
                tint = colors.onMedia,
            )
        }
        InlineEpisodeStepButton(
            enabled = hasNext, contentDescription = "下一集", onClick = onNext,
        )
    }
}

// Pill-shaped label inside a touch target at least 48dp tall; highlighted with the primary color when selected.
@Composable
fun ChromeChip(
    label: String,
    height: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
) {
    val colors = AppTheme.colors
    // The outer box guarantees a 48dp minimum touch height and receives the caller's modifier. The
    // inner pill has the requested visual height and is narrower than that.
    Box(
        modifier = modifier
            .sizeIn(minHeight = 48.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The pill is capped at 88dp wide and the label is single-line with an ellipsis, so long
        // labels are truncated instead of widening the row.
        Box(
            modifier = Modifier
                .height(height)
                .widthIn(max = 88.dp)
                .clip(CircleShape)
                .background(
                    if (selected) {
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.9f)
                    } else {
                        colors.onMedia.copy(alpha = 0.16f)
                    },
                )
                .padding(horizontal = SpacingTokens.md),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = colors.onMedia,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Circular clickable target announced as a button, with the icon content centered in a box of iconSize.
@Composable
fun ChromeIconTarget(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    content: @Composable () -> Unit,
) {
    // The clip comes before clickable, so the press ripple is confined to the circle. The explicit
    // semantics give the target a description, because the icon content inside usually passes a
    // null description.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .semantics {
                this.contentDescription = contentDescription
                role = Role.Button
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The inner box fixes the icon's area at iconSize inside the larger target, so icons of
        // different intrinsic sizes line up.
        Box(modifier = Modifier.size(iconSize), contentAlignment = Alignment.Center) {
            content()
        }
    }
}

/**
 * Standard 48dp touch-target size, used for the inline play/pause circle and as the danmaku send
 * button's minimum height.
 */
val ButtonSize = 48.dp

/**
 * Size of the fullscreen play/pause circle.
 */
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
    // The player's progress and buffered progress as fractions of durationMs. The buffered
    // fraction drives the middle layer directly, while the played fraction is passed through the
    // local seek model.
    val playerPositionFraction = fractionOf(positionMs, durationMs)
    val bufferedFraction = fractionOf(bufferedPositionMs, durationMs)
    // The MutableState holder itself is kept, not only the delegate, so the same object can be
    // handed to the pointer handler. That handler reads and writes it from gesture code outside
    // composition, and `ui` is the composition-side view of it.
    val uiState = remember { mutableStateOf(SeekUiModel()) }
    var ui by uiState
    // Measured track width in pixels, set on every layout pass. It stays 0 until the first layout,
    // and the thumb offset treats 0 as "not measured yet".
    var trackWidthPx by remember { mutableIntStateOf(0) }
    // rememberUpdatedState lets the long-lived pointerInput block, which is keyed only on
    // duration, compactness and the lock, call the newest onSeek without restarting the gesture
    // detector.
    val currentOnSeek = rememberUpdatedState(onSeek)
    // The displayed fraction comes from the local model, with the player's fraction as input. The
    // model decides whether to show the player's value or a drag or pending position.
    val fraction = ui.coerceFraction(playerPositionFraction)
    // Position the model wants previewed for the current duration. It is nullable because the
    // preview callback takes Long?, and it is forwarded whenever it changes.
    val previewMs = ui.resolveSeekPosition(durationMs)
    val hitHeightDp = if (isCompact) 20.dp else 16.dp
    val baseTrackHeightDp = if (isCompact) 4.dp else 3.5.dp
    // The track thickens while dragging, from 4dp to 6dp on the compact bar and from 3.5dp to 5dp
    // on the other.
    val trackHeightDp = if (ui.isDragging) (if (isCompact) 6.dp else 5.dp) else baseTrackHeightDp
    val thumbSizeDp = if (isCompact) 16.dp else 13.dp
    // 为 true 时不响应拖拽，并隐藏滑块
    val seekDisabled = transportLocked()

    // 预览位置传递：仅在预览位置变化时通知外层。
    LaunchedEffect(previewMs) { onPreviewPositionMs(previewMs) }

    // 拖拽状态传递：模式变化时通知外层是否正在拖拽。
    LaunchedEffect(ui.mode) { onSeekingChange(ui.mode == SeekUiMode.Dragging) }

    // 收敛：根据真实进度与跳转状态更新本地状态。
    LaunchedEffect(positionMs, durationMs, isSeekInProgress, ui.mode) {
        // Runs whenever the real position, duration, external seek flag or local mode changes, and
        // it passes isSeekInProgress as the dragging argument. If settleSeek returns a model with
        // a different mode, that mode is an effect key, so the effect runs once more with the new
        // mode.
        ui =
            ui.settleSeek(
                position = positionMs,
                duration = durationMs,
                dragging = isSeekInProgress,
            )
    }

    // 跳转提交后保留时间：
    //  - [ui.mode == PendingSeek] 表示本地已发起跳转；
    //  - 2.5s 后仍未开始跳转 → 回到正常状态。
    LaunchedEffect(ui.mode, isSeekInProgress) {
        // Example: after a drag ends, the mode becomes PendingSeek. If isSeekInProgress is still
        // false after 2500 ms, the model is marked as playing. If the flag turns true or the mode
        // changes first, the key change cancels the delay and markPlaying is not called.
        if (ui.mode == SeekUiMode.PendingSeek && !isSeekInProgress) {
            delay(2500)
            ui = ui.markPlaying()
        }
    }

    // The hit area is hitHeightDp tall and full width. The track layers and thumb are stacked at
    // CenterStart inside it, so thinner tracks stay vertically centred in the touch band.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(hitHeightDp)
                .testTag("player-chrome-progress")
                .onGloballyPositioned { trackWidthPx = it.size.width }
                .pointerInput(durationMs, isCompact, seekDisabled) {
                    // With an unknown or non-positive duration, or while the transport is locked,
                    // the block returns at once and no gesture handling is installed. Because
                    // seekDisabled and durationMs are keys, a change in either restarts this
                    // block.
                    if (durationMs <= 0 || seekDisabled) return@pointerInput
                    // awaitEachGesture runs the handler once per gesture, from first down to last
                    // up. The handler receives the state holder and the updated onSeek, so it can
                    // move the model and commit seeks without recomposition.
                    awaitEachGesture {
                        chromeProgressBarPointer(
                            durationMs = durationMs,
                            clickToSeekEnabled = isCompact,
                            ui = uiState,
                            currentOnSeekTo = currentOnSeek,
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
                            // A horizontal gradient needs at least two colours, so a brand
                            // gradient with two or more entries is used as is.
                            Brush.horizontalGradient(trackBackground)
                        } else {
                            // Fallback that repeats the primary colour, giving a solid fill
                            // through the same Brush API.
                            Brush.horizontalGradient(colors = listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primary))
                        },
                    ),
        )
        // 滑块圆点（随 fraction 位置）
        Box(
            modifier =
                Modifier
                    .offset {
                        // trackWidthPx is read inside the offset lambda, which runs during
                        // placement, so a width change only re-places the thumb and does not
                        // recompose the bar.
                        val widthPx = trackWidthPx
                        // Before the first measurement the width is 0, so the thumb is parked at
                        // the start of the track.
                        if (widthPx <= 0) {
                            IntOffset.Zero
                        } else {
                            // 圆点中心位于 fraction × 宽度，再减去半个滑块宽度
                            val thumbSizePx = thumbSizeDp.toPx()
                            // Example: with a width of 1000px and a 13dp thumb of 39px at 3x
                            // density, a fraction of 0.5 gives 500 − 19.5 = 480.5, truncated to
                            // 480. A fraction of 0 gives −19, which is clamped to 0, and a
                            // fraction of 1 gives 980, which is clamped to 961.
                            val xPx = (fraction * widthPx - thumbSizePx / 2f).toInt()
                            // Clamping keeps the whole thumb inside the track, so it is centred on
                            // the fraction everywhere except near the ends. coerceAtLeast(0) keeps
                            // the upper bound from going negative on a track narrower than the
                            // thumb, where coerceIn would throw.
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

/** 播放器顶栏：返回、标题与集数/房间状态，横屏时附加时钟、快进与聊天入口，以及投屏和设置按钮。 */
@Composable
internal fun PlayerTopChrome(
    title: String,
    epLabel: String,
    landscape: Boolean,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    startSlot: @Composable () -> Unit = {},
    castVisible: Boolean = false,
    castActive: Boolean = false,
    onCast: () -> Unit = {},
    skipForwardVisible: Boolean = false,
    onSkipForward: () -> Unit = {},
    onHintTargetPositioned: ((ChromeHintTarget, LayoutCoordinates) -> Unit)? = null,
) {
    val color = AppTheme.color
    // Landscape uses tighter side padding with a larger bottom gap, and portrait uses the
    // opposite. For example, landscape applies SpacingTokens.small on three sides and
    // SpacingTokens.large below.
    val pad = if (landscape) SpacingTokens.small else SpacingTokens.medium
    val bottom = if (landscape) SpacingTokens.large else SpacingTokens.small
    // Safe-drawing insets are applied only in landscape. In portrait the bar is expected to sit
    // inside an already inset area.
    Row(
        modifier = modifier
            .then(safeDrawingPaddingIf(landscape))
            .padding(start = pad, top = pad, end = pad, bottom = bottom),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChromeIconTarget(onBack, "返回") { TopChromeIcon(color) }
        Spacer(Modifier.width(SpacingTokens.extraSmall))
        // The weighted column takes all the width the buttons leave, so the title ellipsizes
        // instead of pushing the trailing actions off screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = color.chromeContent,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = if (landscape) {
                    MaterialTheme.typography.titleMedium
                } else {
                    MaterialTheme.typography.titleSmall
                },
            )
            // The subtitle row appears only when there is a non-blank episode label or the current
            // room has a presentation. With neither, the title stands alone.
            val guard = LocalPlaybackGuard.current
            val room = guard.room
            val roomPresentation = room?.presentation
            if (epLabel.isNotBlank() || roomPresentation != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (epLabel.isNotBlank()) {
                        // weight(1f, fill = false) lets a long episode label shrink and ellipsize
                        // to leave room for the status line, without stretching when it is short.
                        Text(
                            epLabel,
                            modifier = Modifier.weight(1f, fill = false),
                            color = color.chromeContent.copy(alpha = 0.75f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = if (landscape) {
                                MaterialTheme.typography.bodySmall
                            } else {
                                MaterialTheme.typography.labelSmall
                            },
                        )
                    }
                    if (roomPresentation != null) {
                        // The dot separator is drawn only when both the episode label and the room
                        // status are present.
                        if (epLabel.isNotBlank()) {
                            Text(
                                " · ",
                                color = color.chromeContent.copy(alpha = 0.75f),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        valraLiaStatusLine(
                            presentation = roomPresentation,
                            visible = true,
                            compact = true,
                        )
                    }
                }
            }
        }
        // Caller-supplied content sits between the title column and the trailing actions, and it
        // is shown in both orientations.
        startSlot()
        // Clock, skip-forward and chat entry are landscape-only. Skip-forward also needs
        // skipForwardVisible, and chat needs a provided LocalChatChromeEntry.
        if (landscape) {
            FullscreenClock()
            if (skipForwardVisible) {
                // The skip-forward target's modifier is given its ChromeHintTarget kind and the
                // optional positioning callback, as are the cast and settings targets below.
                ChromeIconTarget(
                    onSkipForward,
                    "快进",
                    Modifier
                        .testTag("player-chrome-skip-forward")
                        .withTargetPosition(ChromeHintTarget.SkipForward, onHintTargetPositioned),
                ) { TopChromeSizedIcon(color) }
            }
            // The chat button appears only when a non-null chat entry is provided, and it takes
            // its unread count and toggle action from that entry.
            LocalChatChromeEntry.current?.let { chat ->
                ValraLiaChatChromeButton(
                    unread = chat.unread,
                    onClick = chat.onToggle,
                )
            }
        }
        // The cast target is shown only when castVisible is true. castActive only changes how it
        // is drawn.
        if (castVisible) {
            CastTarget(
                casting = castActive,
                onClick = onCast,
                modifier = Modifier.withTargetPosition(ChromeHintTarget.Cast, onHintTargetPositioned),
            )
        }
        // Settings is always last in the row. Its icon depends on orientation through
        // TopChromeActionIcon.
        ChromeIconTarget(
            onOpenSettings,
            "设置",
            Modifier.withTargetPosition(ChromeHintTarget.Settings, onHintTargetPositioned),
        ) { TopChromeActionIcon(color, landscape) }
    }
}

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
    seekInProgress: Boolean,
    onSeekingChange: (Boolean) -> Unit,
    onHintTargetPositioned: ((ChromeHintTarget, LayoutCoordinates) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Position shown while the progress bar is being dragged; null otherwise.
    var dragPosition by remember { mutableStateOf<Long?>(null) }
    // While dragging, the elapsed label shows the preview position from the progress bar. After
    // the bar reports null, it returns to positionMs.
    val currentPosition = dragPosition ?: positionMs
    // Safe-drawing insets always apply here, because this bar is only laid out edge to edge in
    // fullscreen.
    Column(
        modifier = modifier
            .then(safeDrawingPaddingIf(true))
            .padding(
                start = SpacingTokens.barInset,
                top = SpacingTokens.barTopInset,
                end = SpacingTokens.barInset,
                bottom = SpacingTokens.barInset,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The danmaku controls sit above the seek row and receive the same hideEpisodeSelector
        // flag as the episode chip below.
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
            Text(
                text = " / ${formatDuration(durationMs)}",
                color = colors.onMedia.copy(alpha = 0.5f),
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.width(SpacingTokens.itemGap))
            // The compact bar enables click-to-seek and uses the larger thumb. Its weight of 1
            // fills the space between the time labels and the speed, enhancement and episode
            // controls.
            ChromeProgressBar(
                positionMs = positionMs,
                durationMs = durationMs,
                bufferedPositionMs = bufferedMs,
                isCompact = true,
                isSeekInProgress = seekInProgress,
                onSeek = onSeek,
                onPreviewPositionMs = { dragPosition = it },
                onSeekingChange = onSeekingChange,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(SpacingTokens.itemGap))
            ChromeSpeedTarget(
                speed = speed,
                onClick = onSpeedClick,
                modifier = Modifier.withTargetPosition(ChromeHintTarget.Speed, onHintTargetPositioned),
            )
            VideoEnhancementTarget(
                enabled = videoEnhancementEnabled,
                status = videoEnhancementStatus,
                onToggleEnhancement = onVideoEnhancementClick,
                modifier = Modifier.withTargetPosition(
                    ChromeHintTarget.VideoEnhancement,
                    onHintTargetPositioned,
                ),
            )
            // The episode chip and its leading gap are dropped together, so no empty gap is left
            // when the chip is hidden.
            if (!hideEpisodeSelector) {
                Spacer(Modifier.width(SpacingTokens.groupGap))
                ChromeChip("选集", 30.dp, onEpisodeClick)
            }
            // A second chip appears only for the EpisodeSelection variant, showing that
            // selection's own label.
            if (selection is ChromeSelection.EpisodeSelection) {
                Spacer(Modifier.width(SpacingTokens.groupGap))
                ChromeChip(selection.label, 30.dp, onSelectionClick)
            }
        }
    }
}


// 播放器中的激励视频行：仅在未播放且广告就绪时响应点击。
@Composable
internal fun RewardRow(
    playing: Boolean,
    preparationState: RewardedPreparationState,
    onClick:
        () -> Unit,
    modifier: Modifier = Modifier
) {
    // 品牌渐变不足两种颜色时退回主色纯色。
    val brushColors =
        AppTheme.colors.brandGradient.takeIf { colors ->
            colors.size >= 2
        }
            ?: listOf(
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.primary
            )

    // The row is full width on the surface colour. Its tap handling comes from the pointerInput
    // below, not from clickable, so it has no ripple and adds no click semantics.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .testTag(
                    "play_reward_row"
                )
                .background(MaterialTheme.colorScheme.surface)
                .pointerInput(playing, preparationState) {
                    // Keyed on playing and preparationState, so the block restarts whenever either
                    // changes. The tap detector exists only while the ad is not playing and is
                    // Ready. In every other state the block returns and taps do nothing.
                    if (
                        !playing &&
                        preparationState ==
                        RewardedPreparationState.Ready
                    ) {
                        detectTapGestures(onTap = { onClick() })
                    }
                }
                // 与评论输入行一致的外边距 edgePadding()，并补上垂直留白，避免上下过挤。
                .padding(
                    horizontal =
                        SpacingTokens.edgePadding(),
                    vertical =
                        SpacingTokens.itemSpacing()
                ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative, since the title text next to it carries the meaning.
        Icon(
            painter = painterResource(AppIcons.reward()),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(SpacingTokens.itemSpacing()))

        // The weighted text column takes the space left after the icon and the action pill, so the
        // pill keeps its natural width.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "看视频免广告",
                    color = AppTheme.colors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight =
                        FontWeight.SemiBold
                )
                Spacer(Modifier.width(SpacingTokens.tightSpacing()))
                Box(
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.extraSmall)
                        .background(AppTheme.colors.brandSubtle)
                        .padding(horizontal = SpacingTokens.tightSpacing(), vertical = 1.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "激励",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight =
                            FontWeight.Bold
                    )
                }
            }
            Text(
                text = "观看激励视频，12 小时内免弹窗广告",
                color = AppTheme.colors.text3,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // 胶囊高度由水平 edgePadding() 与垂直 tightSpacing() 内边距撑开，CircleShape 让两端呈圆形。
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(
                    brush = Brush.horizontalGradient(
                        brushColors
                    )
                )
                .padding(
                    horizontal = SpacingTokens.edgePadding(),
                    vertical = SpacingTokens.tightSpacing()
                ),
            contentAlignment = Alignment.TopStart
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A spinner precedes the label while the ad is playing or still being prepared.
                // Ready and Unavailable show text only.
                if (
                    playing ||
                    preparationState ==
                    RewardedPreparationState.Preparing
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(13.dp),
                        color = AppTheme.colors.onMedia,
                        strokeWidth = 2.dp
                    )
                    Spacer(
                        Modifier.width(
                            SpacingTokens.tightSpacing()
                        )
                    )
                }
                // Checks run in order, so playing overrides every preparation state; for example,
                // playing with Ready still reads "playing". Any state other than Ready or
                // Unavailable reads "preparing".
                Text(
                    text =
                        when {
                            playing -> "播放中"
                            preparationState == RewardedPreparationState.Ready -> "去观看"
                            preparationState == RewardedPreparationState.Unavailable -> "暂时无广告"
                            else -> "准备中"
                        },
                    color = AppTheme.colors.onMedia,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight =
                        FontWeight.Bold
                )
                // The watch icon uses the same condition that installs the tap detector, so the
                // arrow appears exactly when the row responds to taps.
                if (
                    !playing &&
                    preparationState ==
                    RewardedPreparationState.Ready
                ) {
                    Icon(
                        painter = painterResource(AppIcons.watch()),
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = AppTheme.colors.onMedia
                    )
                }
            }
        }
    }
}

/**
 * Returns the holder's current value, which is null when nothing is set. Read during composition,
 * it subscribes the caller to later changes.
 */
internal fun readStateLong(
    state: MutableState<Long?>,
) = state.value

/**
 * Writes through the holder, so any composition or snapshot observer that read it is invalidated.
 */
internal fun setStateValue(
    state: MutableState<Long?>,
    value: Long?,
) {
    state.value = value
}

@Composable
internal fun VideoEnhancementTarget(
    enabled: Boolean,
    status: VideoEnhancementStatus,
    onToggleEnhancement: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.extendedColors
    // Example: when disabled the background is transparent. When enabled it is faint text colour
    // for Unavailable, 62% primary for LanczosOnly and 90% primary for every other status.
    val buttonSurface = when {
        !enabled -> Color.Transparent
        status == VideoEnhancementStatus.Unavailable -> colors.textPrimary.copy(alpha = 0.12f)
        status == VideoEnhancementStatus.LanczosOnly ->
            MaterialTheme.colorScheme.primary.copy(alpha = 0.62f)
        else -> MaterialTheme.colorScheme.primary.copy(alpha = 0.90f)
    }
    // Enabled icons use onPrimary to contrast with the primary fill, except for Unavailable, whose
    // faint background pairs with a dimmed text-colour tint.
    val iconTint = when {
        !enabled -> colors.textPrimary
        status == VideoEnhancementStatus.Unavailable -> colors.textPrimary.copy(alpha = 0.42f)
        else -> MaterialTheme.colorScheme.onPrimary
    }
    // The spoken label states both whether enhancement is on and whether it fell back to
    // resampling or is unavailable. The order of checks does not matter, because status holds one
    // value.
    val description =
        when {
            !enabled -> "画质增强"
            status == VideoEnhancementStatus.LanczosOnly -> "画质增强已开启，已降级为仅重采样"
            status == VideoEnhancementStatus.Unavailable -> "画质增强已开启，当前设备不可用"
            else -> "画质增强已开启"
        }
    // 48dp touch target around a smaller 30dp visual indicator
    Box(
        modifier = modifier
            .testTag("fullscreen-video-enhancement")
            .size(48.dp)
            .clip(CircleShape)
            .semantics {
                // The computed description is attached to the outer target, since the icon inside
                // has a null description.
                contentDescription = description
                role = Role.Button
            }
            .clickable(
                onClick = onToggleEnhancement,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The 30dp visual disc carries the status colour inside the 48dp target, so the hit area
        // stays the same in every state.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(buttonSurface),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(AppIcons.videoEnhancement),
                contentDescription = null,
                tint = iconTint,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * Delegates to setStateValue, so both names perform the same write.
 */
internal fun assignStateValue(
    state: MutableState<Long?>,
    value: Long?,
) = setStateValue(state, value)
