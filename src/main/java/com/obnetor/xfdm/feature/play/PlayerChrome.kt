/*
 * Builds the video player's on-screen controls in Compose: a fading overlay with a top bar, center
 * transport buttons and a bottom bar, plus the play page's tab row, danmaku toggles, cast target
 * and ad-free lease row. PlayerChrome fades the whole overlay and hands its arguments to
 * layoutChromeOverlay. That function draws nothing while locked, keeps a dragging flag that hides
 * the center transport and is fed back to the bottom bar, and picks the fullscreen or inline bars.
 * Most actions are wrapped by combineCallbacks so the interaction callback fires before the action
 * itself. Small helpers format positions and speeds, compute an offset from a measured width and
 * read or write state holders.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaChatMapper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import icons.AppIcons
import theme.ExtendedColors
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens
import kotlin.math.roundToInt

@Composable
fun FullscreenDanmakuRow(
    danmakuEnabled: Boolean,
    hideEpisodeSelector: Boolean = false,
    onDanmakuToggle: () -> Unit,
    onSendDanmaku: () -> Unit,
    onDanmakuSetting: () -> Unit,
) {
    val colors = AppTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing())) {
            // The outer box gives the toggle a touch target at least 48 dp tall around the 34 dp
            // pill, and it carries both the semantics and the click, so the whole area toggles.
            Box(
                Modifier
                    .sizeIn(minHeight = Dp(48f))
                    .clip(CircleShape)
                    .semantics { danmakuToggleSemantics(danmakuEnabled) }
                    .clickable(onClick = onDanmakuToggle),
                contentAlignment = Alignment.Center,
            ) {
                // The pill background, icon and label all follow danmakuEnabled: background alpha
                // is 0.22 when on and 0.1 when off, content alpha is 1 versus 0.4, and the label
                // is struck through when off.
                Row(
                    Modifier
                        .height(Dp(34f))
                        .clip(CircleShape)
                        .background(colors.onMedia.copy(alpha = if (danmakuEnabled) 0.22f else 0.1f))
                        .padding(horizontal = SpacingTokens.horizontalPadding()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing()),
                ) {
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
            // The send button exists only while danmaku is on, and it grows from and collapses
            // toward the start edge so the toggle beside it stays put.
            AnimatedVisibility(
                visible = danmakuEnabled,
                enter = expandHorizontally(animationSpec = androidx.compose.animation.core.tween(durationMillis = 350, easing = MotionTokens.enterEasing()), expandFrom = Alignment.Start),
                exit = shrinkHorizontally(animationSpec = androidx.compose.animation.core.tween(durationMillis = 350, easing = MotionTokens.exitEasing()), shrinkTowards = Alignment.Start),
            ) {
                DanmakuSendButton(onClick = onSendDanmaku, colors = colors)
            }
        }
        // Takes all leftover width so the danmaku settings button sits at the far end of the row.
        Spacer(Modifier.weight(1f))
        // The settings target uses the shared icon target with its own description, and the icon
        // inside passes a null description so the target's label is the one announced.
        ChromeIconTarget(onClick = onDanmakuSetting, contentDescription = "弹幕设置") {
            Icon(painterResource(AppIcons.settings), null, tint = colors.onMedia)
        }
    }
}

/**
 * The description names the action a tap will perform, so it reads the close label while danmaku
 * is on. DanmakuToggleIcon uses the same pair of strings.
 */
private fun SemanticsPropertyReceiver.danmakuToggleSemantics(danmakuEnabled: Boolean) {
    contentDescription = if (danmakuEnabled) "关闭弹幕" else "开启弹幕"
    role = Role.Button
}

/**
 * Formats a millisecond position as minutes and zero-padded seconds with no hour part. For
 * example, 125000 ms is 125 s, which is 2 minutes and 5 seconds, giving "2:05", and 3725000 ms
 * gives "62:05".
 */
fun formatDuration(positionMs: Long): String {
    // Integer division drops the sub-second remainder before clamping, so any negative position
    // shows as 0:00.
    val totalSeconds = (positionMs / 1000).coerceAtLeast(0L)
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "%d:%02d".format(minutes, seconds)
}

// Whole values are shown without a decimal part, e.g. "2x" instead of "2.0x".
fun formatMultiplier(value: Float): String {
    // A remainder of zero marks a whole number, so 2f gives "2x". A value such as 1.5f falls
    // through to Float's own text and gives "1.5x".
    return if (value % 1f == 0f) {
        "${value.toInt()}x"
    } else {
        "${value}x"
    }
}

/**
 * Shows that ad-free playback is active: a primary-tinted icon, a heading with a small credited
 * badge, and then the remaining-time and valid-until lines taken from the status.
 */
@Composable
internal fun ActiveAdFreeLeaseRow(
    status: PlayAdFreeLeaseStatus,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.extendedColors
    val spacing = SpacingTokens
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("play_ad_free_lease_row")
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = spacing.xs, vertical = spacing.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(AppIcons.adFreeActive),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(spacing.sm))
        // weight(1f) gives the text column all the width left after the 24 dp icon and its spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "免广告生效中",
                    color = colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.width(spacing.md))
                Box(
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.extraSmall)
                        .background(colors.brandSubtle)
                        .padding(horizontal = spacing.md, vertical = 1.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = "已到账",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The remaining time and the expiry line come from the status as ready-made strings,
            // and the expiry line uses the weaker text3 color.
            Text(
                text = status.formatRemaining,
                color = colors.text2,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = status.formatValidUntil(),
                color = colors.text3,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Previous/next episode step button. One glyph serves both directions and is mirrored horizontally
 * when flipped is true.
 */
@Composable
internal fun InlineEpisodeStepButton(
    enabled: Boolean,
    contentDescription: String,
    flipped: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = AppTheme.extendedColors
    // Enabled buttons are still drawn dimmed while controls are dimmed.
    val buttonCurrentlyShown = if (enabled) {
        !transportLocked()
    } else {
        false
    }
    // Alpha is 1 only when the button is enabled and transportLocked() returns false; otherwise it
    // is 0.35. Clickability follows enabled alone, so an enabled button drawn at 0.35 still takes
    // taps.
    Box(
        modifier = Modifier
            .size(48.dp)
            .alpha(if (buttonCurrentlyShown) 1f else 0.35f)
            .clip(CircleShape)
            .clickable(
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // scaleX of -1 mirrors the drawn icon without changing its layout size, so the flipped
        // button lines up with the plain one.
        Icon(
            painter = painterResource(AppIcons.episodeStep),
            contentDescription = contentDescription,
            modifier = Modifier
                .size(22.dp)
                .graphicsLayer(scaleX = if (flipped) -1f else 1f),
            tint = colors.onMedia,
        )
    }
}

// Round cast toggle: a highlighted inner circle while casting, a transparent one otherwise.
@Composable
internal fun CastTarget(
    casting: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val palette = AppTheme.feedbackPalette
    // While casting, the inner circle is filled with primary at 90% alpha and the icon uses
    // onPrimary. Otherwise the circle is transparent and the icon takes the palette's neutral
    // content color.
    val containerColor = if (casting) MaterialTheme.colorScheme.primary.copy(alpha = 0.9f) else Color.Transparent
    val iconTint = if (casting) {
        MaterialTheme.colorScheme.onPrimary
    } else {
        palette.neutralContent()
    }
    // The spoken label changes with casting, so screen-reader users hear whether casting is on.
    // The icon itself passes a null description.
    val label = if (casting) "投屏已开启" else "投屏"
    // The 48 dp outer box is the touch target, and the visible circle is the 30 dp inner box.
    Box(
        modifier = modifier
            .size(48.dp)
            .clip(CircleShape)
            .semantics {
                applyButtonSemantics(label)
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(containerColor),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(AppIcons.castIcon),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = iconTint
            )
        }
    }
}

// Tab row with the Anime, Chat and Comment tabs, the danmaku action at its end, and a divider below it.
@Composable
internal fun PlayTabRow(
    selectedTab: PlayTab,
    danmakuEnabled: Boolean,
    commentCount: String,
    onSelectTab: (PlayTab) -> Unit,
    onOpenDanmakuComposer: () -> Unit,
    onToggleDanmaku: () -> Unit,
    modifier: Modifier = Modifier,
    showChatTab: Boolean = false,
    chatUnreadCount: Int = 0,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SpacingTokens.contentPadding()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each tab is picked through a tap detector rather than clickable. Its color is the
            // selected or the muted text color, depending on whether selectedTab matches it.
            Text(
                text = "番剧",
                modifier = Modifier.pointerInput(Unit) {
                    detectTapGestures(onTap = { onSelectTab(PlayTab.Anime) })
                },
                color = if (selectedTab == PlayTab.Anime) AppTheme.colors.selectedText else AppTheme.colors.mutedText,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.width(SpacingTokens.tabSpacing()))
            // When showChatTab is false, both the chat tab and its trailing spacer are skipped, so
            // the comment tab sits right after the anime tab.
            if (showChatTab) {
                Row(
                    modifier = Modifier
                        .pointerInput(Unit) {
                            detectTapGestures(onTap = { onSelectTab(PlayTab.Chat) })
                        }
                        .testTag("play-chat-tab"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "聊天",
                        color = if (selectedTab == PlayTab.Chat) AppTheme.colors.selectedText else AppTheme.colors.mutedText,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The unread badge appears only for a positive count, and its text comes from
                    // ValraLiaChatMapper.badgeCount.
                    if (chatUnreadCount > 0) {
                        Spacer(Modifier.width(SpacingTokens.labelSpacing()))
                        Text(
                            text = ValraLiaChatMapper.badgeCount(chatUnreadCount),
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                Spacer(Modifier.width(SpacingTokens.tabSpacing()))
            }
            Row(
                modifier = Modifier.pointerInput(selectedTab) {
                    detectTapGestures(onTap = { onSelectTab(PlayTab.Comment) })
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "评论",
                    color = if (selectedTab == PlayTab.Comment) AppTheme.colors.selectedText else AppTheme.colors.mutedText,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.width(SpacingTokens.labelSpacing()))
                // commentCount is shown exactly as passed in, in the primary color.
                Text(
                    text = commentCount,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The weighted spacer pushes the danmaku pill to the row's end.
            Spacer(Modifier.weight(1f))
            // Tapping the pill as a whole opens the composer. The pill holds the prompt text, a
            // divider and the danmaku toggle icon, which has its own tap handler.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .border(1.dp, AppTheme.colors.outline, CircleShape)
                    .padding(
                        start = SpacingTokens.contentPadding(),
                        end = SpacingTokens.compactSpacing(),
                        top = SpacingTokens.compactSpacing(),
                        bottom = SpacingTokens.compactSpacing(),
                    )
                    .pointerInput(onOpenDanmakuComposer) {
                        detectTapGestures(onTap = { onOpenDanmakuComposer() })
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f, fill = false) lets the prompt shrink and ellipsize on its single line
                // when space is short, instead of pushing out the divider and the toggle.
                Text(
                    text = "点我发弹幕",
                    modifier = Modifier.weight(1f, fill = false),
                    color = AppTheme.colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(SpacingTokens.compactSpacing()))
                DanmakuActionDivider()
                Spacer(Modifier.width(SpacingTokens.compactSpacing()))
                DanmakuToggleIcon(
                    isOn = danmakuEnabled,
                    onClick = onToggleDanmaku,
                )
            }
        }
        // A 1 dp divider sits under the whole tab row. It is outside the padded row, so it spans
        // the full width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(AppTheme.colors.divider),
        )
    }
}


/**
 * Fades the whole control overlay in over 220 ms and out over 150 ms, and fills the parent box so
 * the bars can align to its edges. Every value and callback comes from the caller; this function
 * remembers no state of its own.
 */
@Composable
internal fun BoxScope.PlayerChrome(
    visible: Boolean,
    title: String,
    epLabel: String,
    positionMs: Long,
    durationMs: Long,
    bufferedMs: Long,
    isPlaying: Boolean,
    speed: Float,
    variableSpeedLock: Boolean,
    videoEnhancementStatus: VideoEnhancementStatus,
    danmakuEnabled: Boolean,
    hasPrevious: Boolean,
    hasNext: Boolean,
    streamChip: ChromeSelection,
    isFullscreen: Boolean,
    isLandscape: Boolean = false,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenSpeed: () -> Unit,
    onOpenVideoEnhancement: () -> Unit,
    onOpenEpisodes: () -> Unit,
    onOpenDanmakuComposer: () -> Unit,
    onToggleDanmaku: () -> Unit,
    onOpenStreamChip: () -> Unit,
    onPlayPrevious: () -> Unit,
    onPlayNext: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onTogglePlay: () -> Unit,
    onSeekTo: (Long) -> Unit,
    locked: Boolean = false,
    onLockedChange: (Boolean) -> Unit = {},
    onUserInteraction: () -> Unit = {},
    castAvailable: Boolean = false,
    onOpenCast: () -> Unit = {},
    castingActive: Boolean = false,
    seekEnabled: Boolean = true,
    showTopBar: Boolean = true,
    skipForwardVisible: Boolean = false,
    onSkipForward: () -> Unit = {},
    extraActions: (@Composable () -> Unit)? = null,
    onHintTargetPositioned: ((ChromeHintTarget, LayoutCoordinates) -> Unit)? = null,
) {
    // The extra actions slot is only offered in fullscreen or landscape.
    val showExtras = isFullscreen || isLandscape
    // extraActions is dropped to null outside fullscreen and landscape, so layoutChromeOverlay
    // gets no trailing slot there.
    val extras = if (showExtras) extraActions else null

    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.matchParentSize(),
        enter = fadeIn(tween(durationMillis = 220, easing = MotionTokens.EnterEasing)),
        exit = fadeOut(tween(durationMillis = 150, easing = MotionTokens.ExitEasing)),
    ) {
        // Arguments are passed by position and must stay in layoutChromeOverlay's parameter order;
        // several neighbors share a type, so a swap still compiles. showExtras lands in the
        // isFullscreen parameter, so landscape alone also selects the fullscreen layout. The
        // AnimatedVisibilityScope passed as this lets the center transport nest its own animation.
        this@PlayerChrome.layoutChromeOverlay(
            onBack,
            onOpenSettings,
            onOpenCast,
            onSkipForward,
            title,
            epLabel,
            showExtras,
            castAvailable,
            castingActive,
            skipForwardVisible,
            extras,
            showTopBar,
            positionMs,
            durationMs,
            bufferedMs,
            speed,
            variableSpeedLock,
            videoEnhancementStatus,
            danmakuEnabled,
            streamChip,
            isLandscape,
            onOpenSpeed,
            onOpenVideoEnhancement,
            onOpenEpisodes,
            onOpenDanmakuComposer,
            onToggleDanmaku,
            onOpenStreamChip,
            onToggleFullscreen,
            onUserInteraction,
            onSeekTo,
            locked,
            onLockedChange,
            seekEnabled,
            isPlaying,
            hasPrevious,
            hasNext,
            onPlayPrevious,
            onTogglePlay,
            onPlayNext,
            this,
            onHintTargetPositioned,
        )
    }
}

// Marks the node as a button described by the given label.
internal fun SemanticsPropertyReceiver.applyButtonSemantics(
    label: String,
) {
    contentDescription = label
    role = Role.Button
}

fun doNothing() {
}

/**
 * Reads the current value of a MutableState. Inside a composable, this read subscribes the caller
 * to later changes.
 */
fun <T> getChromeState(state: MutableState<T>): T = state.value

fun <T> setChromeState(
    state: MutableState<T>,
    value: T,
) {
    // The write goes through the snapshot system, so composables that read this state recompose.
    state.value = value
}

/**
 * onNotify always finishes before onSeek runs with the given position.
 */
fun notifyAndSeek(
    onNotify: () -> Unit,
    onSeek: (Long) -> Unit,
    positionMs: Long,
) {
    onNotify()
    onSeek(positionMs)
}

/**
 * Same order as notifyAndSeek: onInvoke runs first, then onSeek runs with the unchanged position.
 */
fun invokeThenSeek(
    onInvoke: () -> Unit,
    onSeek: (Long) -> Unit,
    positionMs: Long,
) {
    onInvoke()
    onSeek(positionMs)
}

fun setWidthValue(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

fun getWidthValue(state: MutableIntState): Int = state.intValue

/**
 * Stores the measured width in pixels, the unit of coordinates.size, in the same holder that
 * computeOffset reads through getWidthValue.
 */
fun updateWidth(
    state: MutableIntState,
    coordinates: LayoutCoordinates,
) {
    setWidthValue(state, coordinates.size.width)
}

// Centers an element of the given width on the point at `progress` along the measured width.
fun computeOffset(
    progress: Float,
    thumbSize: Dp,
    width: MutableIntState,
    density: Density,
): IntOffset =
    IntOffset(
        x = (progress * getWidthValue(width)).roundToInt() - with(density) { thumbSize.roundToPx() } / 2,
        y = 0,
    )

/**
 * Returns whatever function the State currently holds. It is typed with star projections, so
 * callers must cast it before invoking it with an argument.
 */
fun getLatestCallback(state: State<Function1<*, *>>): Function1<*, *> = state.value

/**
 * Draws the unlocked overlay: an optional top bar, the center transport and one of two bottom
 * bars. The progress bar and the center controls share a dragging flag.
 */
@Composable
internal fun BoxScope.layoutChromeOverlay(
    onTopBack: () -> Unit,
    onTopSettings: () -> Unit,
    onCast: () -> Unit,
    onSkipForward: () -> Unit,
    topTitle: String,
    topSubtitle: String,
    isFullscreen: Boolean,
    castAvailable: Boolean,
    castingActive: Boolean,
    skipForwardVisible: Boolean,
    trailingContent: (@Composable () -> Unit)?,
    showTopActions: Boolean,
    currentPositionMs: Long,
    durationMs: Long,
    bufferedPositionMs: Long,
    playbackSpeed: Float,
    variableSpeedLock: Boolean,
    enhancementStatus: VideoEnhancementStatus,
    danmakuEnabled: Boolean,
    selection: ChromeSelection,
    isLandscape: Boolean,
    onSpeed: () -> Unit,
    onEnhancement: () -> Unit,
    onEpisodes: () -> Unit,
    onDanmakuComposer: () -> Unit,
    onToggleDanmaku: () -> Unit,
    onSelection: () -> Unit,
    onFullscreen: () -> Unit,
    onInteraction: () -> Unit,
    onSeek: (Long) -> Unit,
    locked: Boolean,
    onLockedChange: (Boolean) -> Unit,
    seekEnabled: Boolean,
    isPlaying: Boolean,
    hasPrevious: Boolean,
    hasNext: Boolean,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    animatedScope: AnimatedVisibilityScope,
    onHintTargetPositioned: ((ChromeHintTarget, LayoutCoordinates) -> Unit)? = null,
) {
    // isDragging is remembered before the locked early return, so its slot is kept and its value
    // survives lock toggles.
    Box(modifier = Modifier.matchParentSize()) {
        // True while the user drags the progress bar; the bar settles its pending seek on it.
        var isDragging by remember { mutableStateOf(false) }
        // A locked screen shows none of the controls; the page's lock toggle unlocks it.
        if (locked) return@Box
        // Every chrome action reports the interaction before running its own callback.
        val onTopBackClick = combineCallbacks(onInteraction, onTopBack)
        val onTopSettingsClick = combineCallbacks(onInteraction, onTopSettings)
        // The top bar is drawn only when showTopActions is true. Its back and settings actions
        // report the interaction first, and cast and skip-forward are wrapped the same way.
        if (showTopActions) {
            PlayerTopChrome(
                topTitle,
                topSubtitle,
                isFullscreen,
                onTopBackClick,
                onTopSettingsClick,
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.6f), Color.Transparent))),
                {
                    // This call receives isFullscreen and !variableSpeedLock, so the speed target
                    // shows only outside the fullscreen layout and while variableSpeedLock is
                    // false. When reached from PlayerChrome, trailingContent is null in exactly
                    // that case, so the slot holds either the speed target or the extras, never
                    // both.
                    maybeShowProgress(isFullscreen, !variableSpeedLock, playbackSpeed, onSpeed, onInteraction)
                    trailingContent?.invoke()
                },
                castVisible = castAvailable,
                castActive = castingActive,
                onCast = combineCallbacks(onInteraction, onCast),
                skipForwardVisible = skipForwardVisible,
                onSkipForward = combineCallbacks(onInteraction, onSkipForward),
                onHintTargetPositioned = onHintTargetPositioned,
            )
        }
        // The lambda is remembered with its keys, so it is reused until onInteraction, onSeek or
        // seekEnabled changes. With seeking disabled, a seek neither reports an interaction nor
        // moves the position.
        val onSeekClick =
            remember(onInteraction, onSeek, seekEnabled) {
                { positionMs: Long -> if (seekEnabled) notifyAndSeek(onInteraction, onSeek, positionMs) }
            }
        // Fullscreen shows the full bottom bar with speed, enhancement, episodes and danmaku. The
        // inline branch keeps only the seek bar and the fullscreen toggle.
        with(animatedScope) {
            // The center transport fades out over 150 ms while the progress bar is dragged, and
            // fades back in when dragging ends.
            AnimatedVisibility(
                visible = !isDragging,
                modifier = Modifier.align(Alignment.Center),
                enter = fadeIn(animationSpec = tween(durationMillis = 150, easing = MotionTokens.EnterEasing)),
                exit = fadeOut(animationSpec = tween(durationMillis = 150, easing = MotionTokens.ExitEasing)),
            ) {
                if (isFullscreen) {
                    buildAnimatedControls(isPlaying, hasPrevious, hasNext, onPlayPause, onPrevious, onNext, onInteraction)
                } else {
                    buildAnimatedPanel(isPlaying, hasPrevious, hasNext, onPlayPause, onPrevious, onNext, onInteraction)
                }
            }
        }
        // Both bottom bars share this modifier: full width, anchored to the bottom, over a
        // gradient that darkens to 66% black.
        val bottomModifier = Modifier
            .fillMaxWidth()
            .align(Alignment.BottomCenter)
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.66f))))
        if (isFullscreen) {
            // The bar reports drag state through onSeekingChange into isDragging and reads it back
            // through seekInProgress. onDanmakuSetting reuses onTopSettingsClick, so the danmaku
            // settings button opens the same settings as the top bar. videoEnhancementEnabled is
            // true for every status except Off.
            FullscreenBottomBar(
                positionMs = currentPositionMs,
                durationMs = durationMs,
                bufferedMs = bufferedPositionMs,
                speed = playbackSpeed,
                videoEnhancementEnabled = enhancementStatus != VideoEnhancementStatus.Off,
                videoEnhancementStatus = enhancementStatus,
                danmakuEnabled = danmakuEnabled,
                selection = selection,
                onSpeedClick = combineCallbacks(onInteraction, onSpeed),
                onVideoEnhancementClick = combineCallbacks(onInteraction, onEnhancement),
                onEpisodeClick = combineCallbacks(onInteraction, onEpisodes),
                onSendDanmaku = combineCallbacks(onInteraction, onDanmakuComposer),
                onDanmakuToggle = combineCallbacks(onInteraction, onToggleDanmaku),
                onSelectionClick = combineCallbacks(onInteraction, onSelection),
                onDanmakuSetting = onTopSettingsClick,
                onSeek = onSeekClick,
                seekInProgress = isDragging,
                onSeekingChange = { isDragging = it },
                onHintTargetPositioned = onHintTargetPositioned,
                modifier = bottomModifier,
            )
        } else {
            // The inline bar gets the same positions, seek callback and dragging flag, passed by
            // position, plus the fullscreen toggle wrapped with the interaction report.
            InlineBottomBar(
                currentPositionMs,
                durationMs,
                bufferedPositionMs,
                combineCallbacks(onInteraction, onFullscreen),
                onSeekClick,
                isDragging,
                { isDragging = it },
                bottomModifier,
            )
        }
    }
}

/** The interaction is reported first, then the action runs. */
fun combineCallbacks(first: () -> Unit, then: () -> Unit): () -> Unit = {
    first()
    then()
}

/**
 * Used by the fullscreen branch. Its own parameters list play/pause before previous, but
 * FullscreenCenterTransport receives previous, play/pause and next in that order.
 */
@Composable
fun AnimatedVisibilityScope.buildAnimatedControls(
    isPlaying: Boolean,
    hasPrevious: Boolean,
    hasNext: Boolean,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onInteraction: () -> Unit,
) {
    // Each transport callback runs behind the interaction report.
    FullscreenCenterTransport(
        isPlaying,
        hasPrevious,
        hasNext,
        combineCallbacks(onInteraction, onPrevious),
        combineCallbacks(onInteraction, onPlayPause),
        combineCallbacks(onInteraction, onNext),
    )
}

/**
 * Inline counterpart of buildAnimatedControls, feeding InlineCenterTransport in the same previous,
 * play/pause, next order.
 */
@Composable
fun AnimatedVisibilityScope.buildAnimatedPanel(
    isPlaying: Boolean,
    hasPrevious: Boolean,
    hasNext: Boolean,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onInteraction: () -> Unit,
) {
    // As in buildAnimatedControls, the interaction report runs first in each combined callback.
    InlineCenterTransport(
        isPlaying,
        hasPrevious,
        hasNext,
        combineCallbacks(onInteraction, onPrevious),
        combineCallbacks(onInteraction, onPlayPause),
        combineCallbacks(onInteraction, onNext),
    )
}
/**
 * Shows the speed target unless showProgress is true or isPlaying is false; layoutChromeOverlay
 * fills these two slots with isFullscreen and !variableSpeedLock. For example, the inline layout
 * with variableSpeedLock false passes false and true, so the target is drawn.
 */
@Composable
fun maybeShowProgress(
    showProgress: Boolean,
    isPlaying: Boolean,
    playbackSpeed: Float,
    onSpeed: () -> Unit,
    onLock: () -> Unit,
) {
    if (showProgress || !isPlaying) {
        return
    }

    // A tap runs onLock first, which layoutChromeOverlay fills with its interaction callback, and
    // then onSpeed.
    ChromeSpeedTarget(
        playbackSpeed,
        combineCallbacks(onLock, onSpeed),
    )
}

/**
 * Forwards all nine arguments to ChromeProgressBar unchanged and in the same order.
 */
@Composable
fun recomposeH0(
    currentPositionMs: Long,
    durationMs: Long,
    bufferedPositionMs: Long,
    isSettingsVisible: Boolean,
    isMoreVisible: Boolean,
    onSeek: (Long) -> Unit,
    onSeeking: (Long?) -> Unit,
    onSeekPreview: (Boolean) -> Unit,
    modifier: Modifier,
) {
    ChromeProgressBar(
        currentPositionMs,
        durationMs,
        bufferedPositionMs,
        isSettingsVisible,
        isMoreVisible,
        onSeek,
        onSeeking,
        onSeekPreview,
        modifier,
    )
}


/** Clickable chrome target that opens playback speed selection, announcing the current speed. */
@Composable
fun ChromeSpeedTarget(
    speed: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The description joins the fixed label with formatMultiplier, so a speed of 1.5f ends in
    // "1.5x" and 2f ends in "2x". The icon passes null, so only this description is read.
    ChromeIconTarget(onClick, "播放速度，当前 " + formatMultiplier(speed), modifier) {
        Icon(
            painter = painterResource(AppIcons.speed()),
            contentDescription = null,
        )
    }
}

// ---------------------------------------------------------------------------
// Top chrome glyphs
// ---------------------------------------------------------------------------

@Composable
fun TopChromeIcon(
    colors: ExtendedColors,
) {
    // Back glyph tinted with onMedia at the icon's default size, with no description of its own.
    Icon(
        painter = painterResource(AppIcons.back()),
        contentDescription = null,
        tint = colors.onMedia,
    )
}

@Composable
fun TopChromeSizedIcon(
    colors: ExtendedColors,
) {
    // Settings glyph at a fixed 22 dp, the same size TopChromeActionIcon uses when compact.
    Icon(
        painter = painterResource(AppIcons.settings()),
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = colors.onMedia,
    )
}

/** Top chrome action glyph; drawn at 22 dp when [compact], otherwise at 23 dp. */
@Composable
fun TopChromeActionIcon(
    colors: ExtendedColors,
    compact: Boolean,
) {
    Icon(
        painter = painterResource(AppIcons.topBarAction()),
        contentDescription = null,
        modifier = Modifier.size(if (compact) 22.dp else 23.dp),
        tint = colors.onMedia,
    )
}

// ---------------------------------------------------------------------------
// Danmaku controls
// ---------------------------------------------------------------------------

/** Danmaku on/off toggle; tinted with the primary color while danmaku is shown. */
@Composable
fun DanmakuToggleIcon(
    isOn: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // The description names what a tap will do and matches the strings in danmakuToggleSemantics.
    // The 1 dp padding comes after the tap detector, so the whole 22 dp circle takes taps while
    // the glyph is inset.
    Icon(
        painter = painterResource(if (isOn) AppIcons.danmakuOn() else AppIcons.danmakuOff()),
        contentDescription = if (isOn) "关闭弹幕" else "开启弹幕",
        modifier = modifier
            .size(22.dp)
            .clip(CircleShape)
            .pointerInput(isOn) {
                // pointerInput is keyed on isOn, so the detector restarts whenever the state
                // flips.
                detectTapGestures(onTap = { onClick() })
            }
            .padding(1.dp),
        tint = if (isOn) MaterialTheme.colorScheme.primary else colors.text3,
    )
}

/** Thin vertical separator between danmaku actions. */
@Composable
fun DanmakuActionDivider() {
    // A fixed 20 by 1 dp stroke in the strokeSub color. It has no weight, so it keeps its size
    // when the pill runs short of space.
    Box(
        modifier = Modifier
            .height(20.dp)
            .width(1.dp)
            .background(AppTheme.colors.strokeSub),
    )
}

private fun noOp() {}

private fun noOpAction() {}
