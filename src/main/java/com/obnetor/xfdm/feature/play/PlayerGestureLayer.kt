/*
 * Turns touches on the player surface into playback actions and draws the small overlays that
 * report them. PlayerGestureLayer runs two pointer detectors on one full-screen Box: a tap
 * detector handles tap, double tap, press and long press, and a drag detector turns horizontal
 * drags into seeks and vertical edge drags into brightness or volume changes. Both detectors write
 * the shared hudState, and PlayerGestureHudLayer reads that state to fade the matching overlay in
 * or out. The pure helpers near the end hold the geometry and math, such as side zones, edge
 * bands, the seek curve and time formatting, so they can be called without a screen.
 */
package com.obnetor.xfdm.feature.play

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.datastore.XfdmLongPressSpeed
import com.obnetor.xfdm.feature.play.watchtogether.LocalPlaybackGuard
import icons.AppIcons
import kotlinx.coroutines.delay
import playback.PlaySession
import theme.AppShapes2
import theme.AppTheme
import theme.SpacingTokens
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sign

/** 长按加速播放的目标倍速 */
val longPressSpeed: Float = XfdmLongPressSpeed.Default.speed

/** 倍速 HUD 的位置：水平居中、偏上 */
val SpeedHudAlignment: Alignment = BiasAlignment(0f, -0.5f)

/**
 * Share of the full width that each edge band takes before it is capped to half the usable width;
 * on a 1000 px wide layer that is 280 px.
 */
private const val EDGE_CONTROL_FRACTION = 0.28f

/**
 * 播放器手势检测层，全屏覆盖在视频之上：
 * - 单击：通知交互并回调 [onSingleTap]
 * - 双击：左右两侧快退/快进，中间播放/暂停
 * - 长按：有长按跳转目标时开始长按跳转；否则在左右两侧且正在播放时加速到 [boostSpeed]
 * - 纵向滑动（左/右边缘）：调节亮度/音量
 * - 水平滑动：显示进度 HUD，松手后跳转
 * 锁屏时只响应单击。
 */
@Composable
fun PlayerGestureLayer(
    verticalGesturesEnabled: Boolean,
    screenLocked: Boolean,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    controls: PlaySession,
    doubleTapSeekEnabled: Boolean = false,
    onSingleTap: () -> Unit,
    onInteraction: () -> Unit,
    onPausedAt: (Long) -> Unit = {},
    onLongPressBoostChange: (Boolean) -> Unit = {},
    boostSpeed: Float = longPressSpeed,
    longPressSeekTarget: ((Float, Float, Float, Float) -> Long?)? = null,
    controlsVisible: Boolean = false,
    onLongPressSeekStart: (Long) -> Unit = {},
    onLongPressSeekEnd: (Long?) -> Unit = {},
    hudState: MutableState<PlayerControlState>,
    modifier: Modifier = Modifier,
) {
    // Keyed on the lock flag, so it runs again each time the lock changes, and it only clears the
    // HUD when locking, so no seek or level overlay stays frozen on screen.
    LaunchedEffect(screenLocked) {
        if (screenLocked) {
            hudState.value = PlayerControlState.NoneState.instance
        }
    }
    // While locked, only a bare tap detector is composed and the function returns early, so double
    // tap, long press and drags are all ignored.
    if (screenLocked) {
        // The pointerInput below is keyed on Unit and never restarts, so it reads the callbacks
        // through updated state to always call the latest ones.
        val currentOnSingleTap by rememberUpdatedState(onSingleTap)
        val currentOnInteraction by rememberUpdatedState(onInteraction)
        Box(
            modifier = modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    detectTapGestures(
                        onTap = {
                            currentOnInteraction()
                            currentOnSingleTap()
                        },
                    )
                },
        )
        // Returning here skips the full gesture setup below.
        return
    }

    val context = LocalContext.current
    // Can be null when the context chain holds no Activity; brightness changes are then skipped,
    // and the starting brightness comes from the fallback value.
    val activity = remember(context) { findActivity(context) }
    // A safe cast, so a missing service leaves this null, which disables the volume gesture and
    // makes the starting volume 0.
    val audioManager =
        remember(context) { context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager }
    // Counter that restarts the auto-hide timer below; each double-tap seek raises it by one, and
    // 0 means no timer is armed yet.
    var hudAutoHideKey by remember { mutableIntStateOf(0) }
    // True while a long press holds the boosted speed; it blocks drags and stops the auto-hide
    // timer from clearing the HUD.
    var longPressBoost by remember { mutableStateOf(false) }
    // True between onLongPressSeekStart and onLongPressSeekEnd; drags are ignored while it is set.
    var longPressSeekActive by remember { mutableStateOf(false) }
    // Position of the last finger down, written by the tap detector's onPress; the drag detector
    // reads it to pick the edge band, and onLongPress reads it to pick the side.
    var pressOffset by remember { mutableStateOf(Offset.Zero) }

    // 双击跳转的进度 HUD 在一段时间后自动隐藏
    val currentHudAutoHideKey = hudAutoHideKey
    // Each new key value cancels the previous timer, so only the newest double tap leads to a
    // hide.
    LaunchedEffect(currentHudAutoHideKey) {
        if (currentHudAutoHideKey <= 0) return@LaunchedEffect
        delay(650L)
        // hudAutoHideKey is read again after the delay; if another double tap raised it meanwhile,
        // the HUD left by that newer seek stays up. The other two checks keep a drag or speed HUD
        // from being cleared.
        if (hudAutoHideKey == currentHudAutoHideKey &&
            hudState.value is PlayerControlState.Seek &&
            !longPressBoost
        ) {
            hudState.value = PlayerControlState.NoneState.instance
        }
    }

    // The tap detector's pointerInput is keyed on Unit and keeps running across recompositions, so
    // every value it reads goes through rememberUpdatedState; otherwise it would see the values
    // from the first composition.
    val currentPositionMs by rememberUpdatedState(positionMs)
    val currentDurationMs by rememberUpdatedState(durationMs)
    val currentIsPlaying by rememberUpdatedState(isPlaying)
    val currentDoubleTapSeekEnabled by rememberUpdatedState(doubleTapSeekEnabled)
    val currentControls by rememberUpdatedState(controls)
    val currentWatchTogether by rememberUpdatedState(LocalPlaybackGuard.current)
    val currentOnSingleTap by rememberUpdatedState(onSingleTap)
    val currentOnInteraction by rememberUpdatedState(onInteraction)
    val currentOnPausedAt by rememberUpdatedState(onPausedAt)
    val currentOnLongPressBoostChange by rememberUpdatedState(onLongPressBoostChange)
    val currentBoostSpeed by rememberUpdatedState(boostSpeed)
    val currentLongPressSeekTarget by rememberUpdatedState(longPressSeekTarget)
    val currentControlsVisible by rememberUpdatedState(controlsVisible)
    val currentOnLongPressSeekStart by rememberUpdatedState(onLongPressSeekStart)
    val currentOnLongPressSeekEnd by rememberUpdatedState(onLongPressSeekEnd)

    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // Left and right insets add the level HUD band to the safe area, so edge drags begin inside
    // the bars; top and bottom insets never drop below edgeGestureMinSize.
    val safePadding = WindowInsets.safeDrawing.asPaddingValues()
    val edgeHudInset = SpacingTokens.levelBarWidth + SpacingTokens.hudItemSpacing
    val leftInset = safePadding.calculateLeftPadding(layoutDirection) + edgeHudInset
    val rightInset = safePadding.calculateRightPadding(layoutDirection) + edgeHudInset
    val topInset = maxOf(safePadding.calculateTopPadding(), SpacingTokens.edgeGestureMinSize)
    val bottomInset = maxOf(safePadding.calculateBottomPadding(), SpacingTokens.edgeGestureMinSize)
    // Converted to pixels once per composition; these values are also the drag detector's keys, so
    // a change in insets or density restarts it.
    val leftInsetPx = with(density) { leftInset.toPx() }
    val rightInsetPx = with(density) { rightInset.toPx() }
    val topInsetPx = with(density) { topInset.toPx() }
    val bottomInsetPx = with(density) { bottomInset.toPx() }
    val minEdgeWidthPx = with(density) { SpacingTokens.edgeGestureMinSize.toPx() }
    val dragThresholdPx = with(density) { SpacingTokens.dragThreshold.toPx() }
    // Seeded once from the window or system brightness and then updated by each brightness drag,
    // so the next drag starts from the last level set.
    var brightness by remember { mutableFloatStateOf(getCurrentBrightness(activity)) }

    // Asks the caller's resolver for a long-press seek target at the pressed point. It returns
    // null when no resolver is set, which lets a long press fall back to the speed boost.
    fun resolveLongPressSeek(offset: Offset, side: PlayerGestureSide): Long? {
        val resolver = currentLongPressSeekTarget ?: return null
        // The insets are in dp from PlayerGestureSeekOffsets and are turned into pixels here,
        // because the resolver gets raw pointer coordinates.
        val insets = PlayerGestureSeekOffsets.resolve(currentIsPlaying, side, currentControlsVisible)
        return resolver(
            offset.x,
            offset.y,
            with(density) { insets.horizontalInset.dp.toPx() },
            with(density) { insets.verticalInset.dp.toPx() },
        )
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Target found at finger down, kept for that one press: onLongPress reads it to
                // start the seek, and the release path passes it to onLongPressSeekEnd before
                // clearing it.
                var pendingLongPressSeek: Long? = null
                // detectTapGestures reports onPress on every down, onLongPress while the finger is
                // held, and onTap or onDoubleTap after release, so the cleanup after
                // tryAwaitRelease runs for every press, long or short.
                detectTapGestures(
                    onDoubleTap = { offset ->
                        currentOnInteraction()
                        val target = doubleTapSeekTarget(
                            currentPositionMs,
                            currentDurationMs,
                            offset.x,
                            size.width.toFloat(),
                            currentDoubleTapSeekEnabled,
                        )
                        if (target != null) {
                            // Read before requestSeek, so the HUD delta is measured from the old
                            // position; for example, 40,000 ms moving to 70,000 ms shows +30s.
                            val startPosition = currentPositionMs
                            // The seek always goes through the playback guard, but the HUD is
                            // shown only when the guard's allowsLocalControl returns true.
                            currentWatchTogether.requestSeek(currentControls, target)
                            if (currentWatchTogether.allowsLocalControl()) {
                                hudState.value = PlayerControlState.Seek(
                                    target,
                                    target - startPosition,
                                    currentDurationMs,
                                )
                                // Arms the 650 ms auto-hide timer for this seek HUD.
                                hudAutoHideKey += 1
                            }
                        } else if (currentWatchTogether.keepPlayingState(
                                currentIsPlaying,
                                currentControls.isPlaying,
                            )
                        ) {
                            // Reached when doubleTapSeekTarget gives null, that is a center tap or
                            // seeking turned off. Whether it pauses or plays depends on what
                            // keepPlayingState returns for the two playing flags.
                            currentWatchTogether.requestPause(
                                currentControls,
                                currentPositionMs,
                                onLocalPause = currentOnPausedAt,
                            )
                        } else {
                            currentWatchTogether.requestPlay(currentControls)
                        }
                    },
                    onLongPress = { _ ->
                        val side = getGestureSide(pressOffset.x, size.width.toFloat())
                        val pending = pendingLongPressSeek
                        if (pending != null) {
                            // A pending long-press seek target takes priority over the speed boost
                            // on every side, center included.
                            currentOnInteraction()
                            longPressSeekActive = true
                            currentOnLongPressSeekStart(pending)
                            return@detectTapGestures
                        }
                        when (side) {
                            // A long press in the center zone with no seek target does nothing.
                            PlayerGestureSide.Center -> Unit
                            PlayerGestureSide.Left,
                            PlayerGestureSide.Right -> {
                                // Boosting needs the media to be playing and the guard's
                                // canSpeedBoost to agree; otherwise the press passes without
                                // effect.
                                if (!currentIsPlaying) return@detectTapGestures
                                if (!currentWatchTogether.canSpeedBoost()) return@detectTapGestures
                                currentOnInteraction()
                                // Set before the HUD and callback, so a drag that starts during
                                // the hold sees it and is blocked.
                                longPressBoost = true
                                hudState.value = PlayerControlState.Speed(currentBoostSpeed)
                                currentOnLongPressBoostChange(true)
                            }
                        }
                    },
                    onPress = { offset ->
                        pressOffset = offset
                        pendingLongPressSeek = resolveLongPressSeek(
                            offset,
                            getGestureSide(offset.x, size.width.toFloat()),
                        )
                        tryAwaitRelease()
                        if (longPressSeekActive) {
                            // Runs after release or cancel; the target passed here is the one
                            // found at finger down, not one taken at the lift point.
                            longPressSeekActive = false
                            currentOnLongPressSeekEnd(pendingLongPressSeek)
                        }
                        if (longPressBoost) {
                            // Leaving boost clears the speed HUD and reports false, which mirrors
                            // the true sent when boost began.
                            longPressBoost = false
                            hudState.value = PlayerControlState.NoneState.instance
                            currentOnLongPressBoostChange(false)
                        }
                        pendingLongPressSeek = null
                    },
                    onTap = {
                        currentOnInteraction()
                        currentOnSingleTap()
                    },
                )
            }
            .pointerInput(
                verticalGesturesEnabled,
                durationMs,
                leftInsetPx,
                rightInsetPx,
                topInsetPx,
                bottomInsetPx,
                minEdgeWidthPx,
                dragThresholdPx,
            ) {
                // Per-gesture state of the drag detector. It lives in this coroutine and is reset
                // in onDragStart, apart from blocked, which is reset at the end or cancel of each
                // drag.
                var axis = DragAxis.Undecided
                var totalX = 0f
                var totalY = 0f
                var axisOffsetX = 0f
                var axisOffsetY = 0f
                var startPosition = 0L
                var startBrightness = brightness
                var startVolume = 0
                var edgeControl = PlayerGestureEdgeControl.None
                /** 长按加速或长按跳转进行中时，本次拖动被忽略 */
                var blocked = false
                // Runs beside the tap detector on the same Box; both see the same pointer events,
                // and the drag side only acts once a drag has started.
                detectDragGestures(
                    onDragStart = { _ ->
                        blocked = longPressBoost || longPressSeekActive
                        if (blocked) return@detectDragGestures
                        currentOnInteraction()
                        axis = DragAxis.Undecided
                        totalX = 0f
                        totalY = 0f
                        axisOffsetX = 0f
                        axisOffsetY = 0f
                        startPosition = currentPositionMs
                        startBrightness = brightness
                        startVolume = if (audioManager != null) getCurrentVolume(audioManager) else 0
                        val start = pressOffset
                        edgeControl = detectEdgeControl(
                            x = start.x,
                            y = start.y,
                            width = size.width.toFloat(),
                            height = size.height.toFloat(),
                            leftInset = leftInsetPx,
                            rightInset = rightInsetPx,
                            topInset = topInsetPx,
                            bottomInset = bottomInsetPx,
                            minEdgeWidth = minEdgeWidthPx,
                        )
                    },
                    onDragEnd = {
                        if (!blocked) {
                            // A horizontal drag commits its seek only on a normal end; a cancel
                            // just hides the HUD.
                            if (axis == DragAxis.Horizontal) {
                                val seek = hudState.value as? PlayerControlState.Seek
                                // No seek is sent when the drag came back to its start, or when no
                                // Seek HUD was ever shown, for example with an unknown duration.
                                if (seek != null && seek.targetMs != startPosition) {
                                    currentWatchTogether.requestSeek(currentControls, seek.targetMs)
                                }
                            }
                            // Cleared on every unblocked end, whichever axis was used.
                            hudState.value = PlayerControlState.NoneState.instance
                        }
                        blocked = false
                    },
                    onDragCancel = {
                        if (!blocked) {
                            // Cancel drops the preview; nothing is sent to the session.
                            hudState.value = PlayerControlState.NoneState.instance
                        }
                        blocked = false
                    },
                    onDrag = { change, dragAmount ->
                        if (blocked) return@detectDragGestures
                        change.consume()
                        totalX += dragAmount.x
                        totalY += dragAmount.y
                        if (axis == DragAxis.Undecided) {
                            // The axis stays open until either total reaches dragThresholdPx;
                            // until then the motion has no effect.
                            if (abs(totalX) < dragThresholdPx && abs(totalY) < dragThresholdPx) {
                                return@detectDragGestures
                            }
                            // Ties go to horizontal. The threshold is then taken off the locked
                            // axis, so the effect starts from zero at the lock point; with a 24 px
                            // threshold and totalX of 30, the seek acts as if the drag were 6 px.
                            if (abs(totalX) >= abs(totalY)) {
                                axis = DragAxis.Horizontal
                                axisOffsetX = sign(totalX) * dragThresholdPx
                            } else {
                                axis = DragAxis.Vertical
                                axisOffsetY = sign(totalY) * dragThresholdPx
                            }
                        }
                        when (axis) {
                            DragAxis.Horizontal -> {
                                // durationMs here is this pointerInput's key, not the
                                // updated-state copy, so the detector restarts when it changes; an
                                // unknown or zero duration shows no seek HUD.
                                if (durationMs <= 0L) return@detectDragGestures
                                // The span is the width less the threshold, so a drag across the
                                // rest of the layer gives the full 600 s reach of
                                // computeSeekDeltaMillis.
                                val delta = computeSeekDeltaMillis(
                                    totalX - axisOffsetX,
                                    size.width - dragThresholdPx,
                                )
                                // Clamped to the media; starting at 500,000 ms of 540,000 ms, a
                                // +252,000 ms drag shows 540,000 ms.
                                val target = (startPosition + delta).coerceIn(0L, durationMs)
                                hudState.value = PlayerControlState.Seek(
                                    target,
                                    target - startPosition,
                                    durationMs,
                                )
                            }

                            DragAxis.Vertical -> {
                                // Only vertical drags check this flag; horizontal seeks still work
                                // when it is off.
                                if (!verticalGesturesEnabled) return@detectDragGestures
                                // Upward motion is negative y, so it is negated to make up mean
                                // more; after the threshold, 250 px up on a 500 px tall layer is
                                // +0.5.
                                val fraction = -(totalY - axisOffsetY) / size.height
                                if (edgeControl == PlayerGestureEdgeControl.Brightness) {
                                    // Lower bound 0.01 keeps the screen from going fully dark; a
                                    // start of 0.3 with fraction +0.5 gives 0.8.
                                    val level = (startBrightness + fraction).coerceIn(0.01f, 1f)
                                    brightness = level
                                    if (activity != null) {
                                        setScreenBrightness(activity, level)
                                    }
                                    hudState.value = PlayerControlState.Brightness(level)
                                } else if (edgeControl == PlayerGestureEdgeControl.Volume && audioManager != null) {
                                    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                    val maxVolumeF = maxVolume.toFloat()
                                    // Scaled by the stream maximum and cut toward zero; with a
                                    // maximum of 15, a start of 5 and fraction 0.5, 12.5 becomes
                                    // 12.
                                    val volume = (startVolume + fraction * maxVolumeF).toInt()
                                        .coerceIn(0, maxVolume)
                                    // Flags 0 asks for no system volume UI and no sound, so the
                                    // HUD here is the only feedback.
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                                    hudState.value = PlayerControlState.Volume(
                                        if (maxVolume == 0) 0f else volume / maxVolumeF
                                    )
                                }
                            }

                            // Only reached while still under the threshold; the early return above
                            // already covers that case.
                            DragAxis.Undecided -> Unit
                        }
                    },
                )
            },
    ) {}
}

/**
 * Draws the overlay for the current HUD state. It keeps the last non-empty state so the fade-out
 * still has something to show, and it picks each overlay's position and colors by the state's
 * type.
 */
@Composable
fun PlayerGestureHudLayer(
    hud: PlayerControlState,
    modifier: Modifier = Modifier,
) {
    // 保留最后一个可见的 HUD，使淡出动画期间仍有内容
    var lastVisibleHud by remember {
        mutableStateOf<PlayerControlState>(PlayerControlState.NoneState.instance)
    }
    // Any NoneState counts as hidden, whatever the instance.
    val hidden = hud is PlayerControlState.NoneState
    if (!hidden) {
        // Updated only for visible states, so when hud turns into NoneState the old overlay stays
        // during the 150 ms fade.
        lastVisibleHud = hud
    }
    AnimatedVisibility(
        visible = !hidden,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(durationMillis = 150)),
        exit = fadeOut(animationSpec = tween(durationMillis = 150)),
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Switches on the kept state, not on hud, which is already NoneState while the
            // fade-out runs.
            when (val shown = lastVisibleHud) {
                is PlayerControlState.Seek -> GestureSeekHud(
                    seek = shown,
                    modifier = Modifier.align(Alignment.Center),
                )

                is PlayerControlState.Speed -> GestureSpeedHud(
                    speed = shown.speed,
                    modifier = Modifier.align(SpeedHudAlignment),
                )

                is PlayerControlState.Brightness -> GestureLevelHud(
                    iconRes = AppIcons.brightness,
                    label = "亮度",
                    level = shown.value,
                    color = AppTheme.colors.onScrim,
                    modifier = Modifier.align(Alignment.Center),
                )

                is PlayerControlState.Volume -> GestureLevelHud(
                    iconRes = AppIcons.volume,
                    label = "音量",
                    level = shown.value,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.align(Alignment.Center),
                )

                is PlayerControlState.NoneState -> Unit
            }
        }
    }
}

/**
 * Seek overlay: a direction icon, the signed jump in seconds, target over total time, and a track
 * whose fill shows where the target stands in the media.
 */
@Composable
fun GestureSeekHud(
    seek: PlayerControlState.Seek,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // IntrinsicSize.Max sizes the column to its widest child, the text row, so the fillMaxWidth
    // track below matches that row instead of stretching to the parent.
    Column(
        modifier = modifier
            .clip(AppShapes2.small)
            .background(colors.scrim.copy(alpha = 0.6f))
            .padding(
                horizontal = SpacingTokens.hudHorizontalPadding,
                vertical = SpacingTokens.hudVerticalPadding,
            )
            .width(IntrinsicSize.Max),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.hudItemSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.hudItemSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A negative delta shows the rewind icon; zero or positive shows fast forward.
            Icon(
                painter = painterResource(
                    if (seek.deltaMs < 0L) AppIcons.fastRewind else AppIcons.fastForward
                ),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.onScrim,
            )
            Text(
                text = formatSeekDelta(seek.deltaMs),
                color = colors.onScrim,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                text = formatPlaybackTime(seek.targetMs) + " / " + formatPlaybackTime(seek.durationMs),
                color = colors.onScrim.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(SpacingTokens.levelBarHeight)
                .clip(AppShapes2.small)
                .background(colors.onScrim.copy(alpha = 0.18f))
                .testTag("player-gesture-seek-hud-track"),
        ) {
            // Fill width comes from playbackProgressFraction, so an unknown duration gives an
            // empty track and a target past the end gives a full one.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .fillMaxWidth(playbackProgressFraction(seek.targetMs, seek.durationMs))
                    .clip(AppShapes2.small)
                    .background(colors.accent)
                    .testTag("player-gesture-seek-hud-progress"),
            )
        }
    }
}

/**
 * Speed overlay shown while the long-press boost holds, with a fast-forward icon and the speed to
 * one decimal place.
 */
@Composable
fun GestureSpeedHud(
    speed: Float,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    Row(
        modifier = modifier
            .clip(AppShapes2.small)
            .background(colors.scrim.copy(alpha = 0.6f))
            .padding(
                horizontal = SpacingTokens.hudHorizontalPadding,
                vertical = SpacingTokens.hudVerticalPadding,
            )
            .testTag("player-gesture-speed-hud"),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.hudItemSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(AppIcons.fastForward),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.onScrim,
        )
        // One decimal place, so 2f shows as "2.0x" and 1.25f is rounded by the formatter.
        Text(
            text = "%.1fx".format(speed),
            color = colors.onScrim,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Shared brightness and volume overlay: icon, label, a bar filled in the given color, and the
 * rounded percent.
 */
@Composable
fun GestureLevelHud(
    iconRes: Int,
    label: String,
    level: Float,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Clamped here as well, so a level outside 0..1 still draws a valid bar and percent.
    val fraction = level.coerceIn(0f, 1f)
    Row(
        modifier = modifier
            .clip(AppShapes2.small)
            .background(colors.scrim.copy(alpha = 0.6f))
            .padding(
                horizontal = SpacingTokens.hudHorizontalPadding,
                vertical = SpacingTokens.hudVerticalPadding,
            )
            .testTag("player-gesture-level-hud"),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.hudItemSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.onScrim,
        )
        Text(
            text = label,
            color = colors.onScrim,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
        Box(
            modifier = Modifier
                .width(SpacingTokens.levelBarWidth)
                .height(SpacingTokens.levelBarHeight)
                .clip(AppShapes2.small)
                .background(colors.onScrim.copy(alpha = 0.25f)),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(fraction)
                    .clip(AppShapes2.small)
                    .background(color)
                    .align(Alignment.CenterStart),
            )
        }
        // Rounded to the nearest whole percent; the 0.01 brightness floor shows as 1%.
        Text(
            text = "${(fraction * 100f).roundToInt()}%",
            color = colors.onScrim.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Sets brightness only for this Activity's window, not the system setting. The attributes are
 * assigned back to the window, because editing the returned object alone does not apply it.
 */
fun setScreenBrightness(activity: Activity, screenBrightness: Float) {
    val window = activity.window
    val attributes = activity.window.attributes
    attributes.screenBrightness = screenBrightness
    window.attributes = attributes
}

/**
 * Reads the music stream, the same stream the volume drag sets, so the drag starts from the real
 * current level.
 */
fun getCurrentVolume(audioManager: AudioManager): Int {
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
}

/** 双击左右两侧时的跳转目标；中间区域或未启用时返回 null */
fun doubleTapSeekTarget(
    position: Long,
    duration: Long,
    x: Float,
    width: Float,
    enabled: Boolean = true,
    stepMs: Long = 30_000L,
): Long? {
    // A zero or unknown duration, or a step that is not positive, gives null, the same as a center
    // tap, so the caller toggles play and pause instead.
    if (!enabled || duration <= 0L || stepMs <= 0L) return null
    // Side zones come from getGestureSide, so a double tap and a long press split the width the
    // same way.
    val delta = when (getGestureSide(x, width)) {
        PlayerGestureSide.Left -> -stepMs
        PlayerGestureSide.Right -> stepMs
        PlayerGestureSide.Center -> return null
    }
    // Clamped to the media: at 10,000 ms of 60,000 ms a left tap gives 0, and at 50,000 ms a right
    // tap gives 60,000.
    return (position + delta).coerceIn(0L, duration)
}

/**
 * Follows baseContext through the wrapper chain until it reaches an Activity; it returns null once
 * the chain reaches a context that is not a ContextWrapper.
 */
fun findActivity(context: Context): Activity? {
    var current = context
    while (current is ContextWrapper) {
        if (current is Activity) {
            return current
        }
        current = current.baseContext
    }
    return null
}

/**
 * Minutes are not split into hours: 125,000 ms gives "2:05", 3,725,000 ms gives "62:05", and any
 * negative value gives "0:00".
 */
fun formatPlaybackTime(ms: Long): String {
    val totalSeconds = (ms / 1000L).coerceAtLeast(0L)
    return "%d:%02d".format(totalSeconds / 60L, totalSeconds % 60L)
}

fun formatSeekDelta(ms: Long): String {
    // Division cuts toward zero and the sign is always printed: -30,000 gives "-30s", 1,999 gives
    // "+1s" and 0 gives "+0s".
    return "%+ds".format(ms / 1000L)
}

/** 判断按下位置落在左侧亮度边缘、右侧音量边缘还是都不在 */
fun detectEdgeControl(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    leftInset: Float,
    rightInset: Float,
    topInset: Float,
    bottomInset: Float,
    minEdgeWidth: Float,
): PlayerGestureEdgeControl {
    // An unmeasured layer, or a press in the top or bottom inset strip, controls nothing.
    if (width <= 0f || height <= 0f) return PlayerGestureEdgeControl.None
    if (y < topInset || y > height - bottomInset) return PlayerGestureEdgeControl.None
    // Width left after both side insets; if the insets use it all up, neither band exists.
    val usableWidth = width - leftInset - rightInset
    if (usableWidth <= 0f) return PlayerGestureEdgeControl.None
    // Each band is 28% of the width but never more than half the usable width, so the two bands
    // never overlap.
    val edgeWidth = (width * EDGE_CONTROL_FRACTION).coerceAtMost(usableWidth / 2f)
    // Layers too narrow for a band of minEdgeWidth turn off both edge controls.
    if (edgeWidth < minEdgeWidth) return PlayerGestureEdgeControl.None
    val rightEdgeEnd = width - rightInset
    val rightEdgeStart = rightEdgeEnd - edgeWidth
    return when {
        // Both ends are inclusive. Example: width 1000, insets 60 and a 280 px band give
        // brightness for x from 60 to 340 and volume from 660 to 940, with nothing in between.
        x in leftInset..(leftInset + edgeWidth) -> PlayerGestureEdgeControl.Brightness
        x in rightEdgeStart..rightEdgeEnd -> PlayerGestureEdgeControl.Volume
        else -> PlayerGestureEdgeControl.None
    }
}

/**
 * Splits the width into a left zone below 38%, a right zone above 62% and a center between; a zero
 * width counts as center.
 */
fun getGestureSide(x: Float, width: Float): PlayerGestureSide {
    if (width <= 0f) return PlayerGestureSide.Center
    // On a 1000 px layer, x below 380 is left, above 620 is right, and 380 to 620 inclusive is
    // center.
    if (x < 0.38f * width) return PlayerGestureSide.Left
    if (x > width * 0.62f) return PlayerGestureSide.Right
    return PlayerGestureSide.Center
}

/** 优先读取窗口亮度，未设置时退回系统亮度 */
fun getCurrentBrightness(activity: Activity?): Float {
    // A window brightness outside 0..1 counts as unset; -1 is the default when no override is
    // applied.
    val windowBrightness = activity?.window?.attributes?.screenBrightness ?: -1f
    if (windowBrightness in 0f..1f) {
        return windowBrightness
    }
    // Falls back to the system setting on the 0 to 255 scale, and uses 128 when there is no
    // Activity or the read fails.
    val systemBrightness = if (activity != null) {
        runCatching {
            Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        }.getOrNull() ?: 128
    } else {
        128
    }
    // Scaled to 0..1 with the same 0.01 floor as the brightness drag; 128 gives about 0.502, and 0
    // gives 0.01.
    return (systemBrightness / 255f).coerceIn(0.01f, 1f)
}

/** 水平拖动距离到跳转时长的映射：按宽度比例取 1.25 次幂，满宽对应 600 秒 */
fun computeSeekDeltaMillis(dx: Float, width: Float): Long {
    // No width or no motion means no seek.
    if (width <= 0f || dx == 0f) return 0L
    // The ratio is capped at 1 and raised to the power 1.25, so short drags give fine steps; half
    // the width gives about 0.42.
    val curve = (abs(dx) / width).coerceAtMost(1f).pow(1.25f)
    // Scaled to milliseconds with the sign of the drag; half the width is about +252,270 ms, and
    // the full width or more is 600,000 ms.
    return (sign(dx) * curve * 600f * 1000f).toLong()
}

/**
 * Where a long-press seek target is measured from: clear of the level HUD band on the left and right
 * sides, and clear of the chrome's top and bottom bars while they show (they stay up while paused).
 */
internal object PlayerGestureSeekOffsets {
    /**
     * Both values are plain dp numbers, not pixels; resolveLongPressSeek converts them with the
     * screen density.
     */
    data class Insets(val horizontalInset: Float, val verticalInset: Float)

    /**
     * The center zone gets no side inset, and the top and bottom inset grows to the header height
     * whenever controls show or playback is paused.
     */
    fun resolve(isPlaying: Boolean, side: PlayerGestureSide, controlsVisible: Boolean): Insets = Insets(
        horizontalInset = if (side == PlayerGestureSide.Center) 0f else (SpacingTokens.levelBarWidth + SpacingTokens.hudItemSpacing).value,
        verticalInset = if (controlsVisible || !isPlaying) SpacingTokens.headerHeight().value else SpacingTokens.edgeGestureMinSize.value,
    )
}

/** The share of the media a position stands at, 0 while the duration is unknown. */
internal fun playbackProgressFraction(positionMs: Long, durationMs: Long): Float =
    if (durationMs <= 0L) 0f else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
