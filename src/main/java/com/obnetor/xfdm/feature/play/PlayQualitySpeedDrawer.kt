/*
 * Builds the player's settings overlays for video quality, playback speed, skip-forward step,
 * aspect ratio and video enhancement. Each appears as a right-side drawer built on
 * FullscreenRightDrawer, and quality, speed and aspect also have a bottom-sheet panel built on
 * XfdmBottomSheet. None of these overlays changes playback itself. Each reports a choice through
 * its callback, and the caller passes the new value back in as `selected`, `speed` or `mode`.
 * Quality uses the same id mapping in both drawer and panel: a null id means the automatic option,
 * in both what is shown and what is sent. The enhancement drawer joins a split before/after
 * sample, a status text from `enhancementStatusMessage` and a mode selector pinned below the
 * scrolling content.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.datastore.XfdmVideoAspect
import com.obnetor.xfdm.core.datastore.XfdmVideoEnhancementMode
import com.obnetor.xfdm.core.media.VideoEnhancementBypassReason
import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.core.ui.component.XfdmSegmentedControl
import com.obnetor.xfdm.core.ui.component.XfdmSegmentedControlDefaults
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import icons.AppIcons
import engine.VideoEnhancementInfo
import engine.VideoQualityOption
import theme.AppTheme
import theme.SpacingTokens

/**
 * The three skip steps in seconds, shown as chips in one row. The drawer's default of 30 must be
 * in this list, or no chip is highlighted when the drawer opens.
 */
private val skipSecondsOptions = listOf(30, 60, 90)
/**
 * The seven speed choices, in display order. They are laid out three per row, giving rows of 3, 3
 * and 1. The same values feed `playbackSpeedText`, so they also form the speed test tags.
 */
private val playbackSpeeds = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f)

// Clips content to the left half of its bounds.
private val HalfLeftClipShape = object : Shape {
    // The rectangle always runs from x = 0 to half the width and ignores layoutDirection, so it
    // stays on the physical left in right-to-left layouts too. For example, a 280 dp wide box is
    // clipped to 0..140 dp.
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline =
        Outline.Rectangle(Rect(0f, 0f, size.width / 2f, size.height))
}

/**
 * Segmented control for the enhancement mode. Its three labels are matched by position to
 * `XfdmVideoEnhancementMode.entries`, so the label order must follow the enum's declaration order.
 */
@Composable
private fun VideoEnhancementModeSelector(
    mode: XfdmVideoEnhancementMode,
    onSelect: (XfdmVideoEnhancementMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = playerSettingsPalette()
    val extendedColors = AppTheme.extended
    val options = listOf("关闭", "标准", "Anime4K")
    val modes = XfdmVideoEnhancementMode.entries
    // `indexOf` gives -1 for a mode not found in entries. Clamping to 0 then highlights the first
    // segment instead of passing an invalid index.
    val selectedIndex = modes.indexOf(mode).coerceAtLeast(0)
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.spaceXs),
    ) {
        Text(
            text = "增强档位",
            color = colors.textPrimary,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
        XfdmSegmentedControl(
            options = options,
            selectedIndex = selectedIndex,
            onSelected = { onSelect(modes[it]) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("video-enhancement-mode")
                .semantics(mergeDescendants = false) {
                    contentDescription = "画质增强档位"
                },
            colors = XfdmSegmentedControlDefaults.colors(
                colors.controlFaint,
                colors.stroke,
                extendedColors.brandSubtle,
                extendedColors.brand400,
                colors.textSecondary,
            ),
        )
    }
}

/**
 * Draws a before/after preview from a single image resource. The whole image is drawn sharp, then
 * the left half is redrawn softened and slightly darkened, with a frosted vertical bar at the
 * center marking the split.
 */
@Composable
private fun VideoEnhancementSampleImage(modifier: Modifier = Modifier) {
    val colors = playerSettingsPalette()
    val shape = MaterialTheme.shapes.medium
    // The state links the hazeSource layer to the hazeEffect divider. The divider blurs
    // whatever that source box draws, which is the split sample.
    val hazeState = remember { HazeState() }
    // The outer box clips and borders the whole preview, so the blurred layer and the divider
    // cannot draw outside the rounded shape.
    Box(
        modifier = modifier
            .border(1.dp, colors.stroke, shape)
            .clip(shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // Only this inner box is registered as the haze source. The divider below sits outside it,
        // so the divider blurs the composed sample and not itself.
        Box(
            modifier = Modifier.fillMaxSize().hazeSource(hazeState),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                painter = painterResource(R.drawable.video_enhancement_sample),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Left half shows the softened (unenhanced) look of the sample.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(HalfLeftClipShape),
            ) {
                // The blur is applied to the copy inside the half-width clip, so only the left
                // half looks soft. The right half shows the sharp image drawn underneath.
                Image(
                    painter = painterResource(R.drawable.video_enhancement_sample),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .blur(2.5.dp),
                    contentScale = ContentScale.Crop,
                )
                // The overlay color has alpha 0x1A, about 10% black, which darkens the softened
                // half a little further.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x1A000000)),
                )
            }
        }
        // A 6 dp bar centered horizontally. It lies on the edge of the half-width clip, so it
        // covers the seam between the soft and sharp halves.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .width(6.dp)
                .fillMaxHeight()
                .hazeEffect(
                    state = hazeState,
                    style = HazeStyle(
                        backgroundColor = Color.White.copy(alpha = 0.45f),
                        tint = HazeTint(Color(0x7AFFFFFF)),
                        blurRadius = 12.dp,
                        noiseFactor = 0f,
                    ),
                )
                .border(width = 1.dp, color = Color(0x33FFFFFF)),
        )
    }
}

/**
 * Short status label shown in the enhancement drawer header. Active and LanczosOnly give the same
 * text. Because the `when` covers every constant with no else branch, adding a status constant
 * will not compile until it gets a label here.
 */
internal fun VideoEnhancementStatus.displayLabel(): String = when (this) {
    VideoEnhancementStatus.Off -> "关闭"
    VideoEnhancementStatus.Active -> "标准"
    VideoEnhancementStatus.LanczosOnly -> "标准"
    VideoEnhancementStatus.Anime4kRestore -> "增强"
    VideoEnhancementStatus.Anime4kFast -> "AI 超分"
    VideoEnhancementStatus.Unavailable -> "原画"
}

/**
 * Right drawer listing the quality options. A null `selected` means the automatic option is
 * current, and tapping the automatic option sends null back, so callers never see its id.
 */
@Composable
internal fun PlayQualityDrawer(
    visibleState: MutableTransitionState<Boolean>,
    qualities: List<VideoQualityOption>,
    selected: String?,
    hazeState: HazeState?,
    onDismiss: () -> Unit,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Header value is the label of the first option that matches, either the automatic one when
    // `selected` is null or the one with the same id. When nothing matches, the header gets a null
    // value.
    val selectedLabel = qualities.firstOrNull {
        (selected == null && it.isAuto) || it.id == selected
    }?.label
    FullscreenRightDrawer(
        visibleState = visibleState,
        hazeState = hazeState,
        overlayTestTag = "fullscreen-quality-overlay",
        panelTestTag = "fullscreen-quality-panel",
        onDismiss = onDismiss,
        modifier = modifier,
        width = 280.dp,
        dimEnabled = false,
    ) {
        DrawerHeader(
            icon = AppIcons.quality,
            title = "画质",
            actionDescription = "关闭画质",
            onDismiss = onDismiss,
            valueText = selectedLabel,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 260.dp)
                .verticalScroll(rememberScrollState())
                .padding(SpacingTokens.spaceMd, SpacingTokens.spaceSm, SpacingTokens.spaceMd, SpacingTokens.spaceMd),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.spaceXs),
            horizontalAlignment = Alignment.Start,
        ) {
            // Rows scroll inside a height capped at 260 dp. The selected flag repeats the matching
            // rule above, so the highlighted row and the header label agree.
            qualities.forEach { option ->
                MediaQualityRow(
                    label = option.label,
                    selected = (selected == null && option.isAuto) || option.id == selected,
                    onClick = { onSelect(if (option.isAuto) null else option.id) },
                    modifier = Modifier.testTag("play-quality-${option.id}"),
                )
            }
        }
    }
}

/**
 * Formats a speed for chips, headers and test tags. Whole numbers drop the fraction, so 2.0f gives
 * "2x", while other values use Float's own text, so 0.75f gives "0.75x". Without the whole-number
 * branch, 2.0f would print as "2.0x".
 */
private fun playbackSpeedText(speed: Float): String {
    return if (speed == 1f) {
        "1x"
    } else if (speed % 1f == 0f) {
        "${speed.toInt()}x"
    } else {
        "${speed}x"
    }
}

/**
 * Builds the status sentence shown under the enhancement copy. It branches first on the status
 * actually in effect, then on the bypass reason, and for Active also on the requested mode. A null
 * reason falls through to the generic branch in every status except Anime4kRestore, where it has
 * its own message.
 */
internal fun enhancementStatusMessage(
    requestedMode: XfdmVideoEnhancementMode,
    actualStatus: VideoEnhancementStatus,
    reason: VideoEnhancementBypassReason?,
): String = when (actualStatus) {
    VideoEnhancementStatus.Off -> "当前保持原画。"
    // Active after a request for Anime4kFast means the request fell back to the standard mode, and
    // the reason picks the explanation. For example, Anime4kFast with Performance gives the
    // performance message. Any other requested mode with Active gives the final plain message
    // whatever the reason.
    VideoEnhancementStatus.Active ->
        if (requestedMode == XfdmVideoEnhancementMode.Anime4kFast &&
            reason == VideoEnhancementBypassReason.InputUnknown
        ) {
            "正在识别当前画面，暂时使用标准模式。"
        } else if (requestedMode == XfdmVideoEnhancementMode.Anime4kFast &&
            reason == VideoEnhancementBypassReason.ShaderFailure
        ) {
            "加强增强暂不可用，已自动切换到标准模式。"
        } else if (requestedMode == XfdmVideoEnhancementMode.Anime4kFast &&
            reason == VideoEnhancementBypassReason.Performance
        ) {
            "本机性能不足以支撑加强增强，已自动切换到标准模式。"
        } else if (requestedMode == XfdmVideoEnhancementMode.Anime4kFast) {
            "当前视频更适合标准模式，已为你自动切换。"
        } else {
            "标准增强已开启，画面看起来会更清晰。"
        }
    // Compatibility path: Hdr and CasFailure get specific texts, and every other reason, including
    // null, gets the generic one.
    VideoEnhancementStatus.LanczosOnly ->
        when (reason) {
            VideoEnhancementBypassReason.Hdr -> "当前视频已使用兼容模式，播放和色彩不会受到影响。"
            VideoEnhancementBypassReason.CasFailure -> "部分增强暂不可用，已自动切换到兼容模式。"
            else -> "当前已使用兼容增强模式。"
        }
    // Anime4kRestore: null means no reason was reported. NotUpscaling, ShaderFailure and
    // Performance each explain the adjustment, and any other reason gets the catch-all text.
    VideoEnhancementStatus.Anime4kRestore ->
        when (reason) {
            null -> "加强增强已开启。"
            VideoEnhancementBypassReason.NotUpscaling -> "加强增强已开启；当前画面无需额外放大。"
            VideoEnhancementBypassReason.ShaderFailure ->
                "部分增强暂不可用，已自动降低一级，不影响继续播放。"
            VideoEnhancementBypassReason.Performance ->
                "本机性能不足以支撑完整加强增强，已自动降低强度保持流畅。"
            else -> "加强增强已开启，并已根据当前设备和画面自动调整。"
        }
    VideoEnhancementStatus.Anime4kFast -> "加强增强已开启，当前画面将尽量呈现得更清晰。"
    VideoEnhancementStatus.Unavailable -> "当前设备暂不支持，已自动使用原画播放。"
}

/**
 * Right drawer for choosing a skip step and confirming it. Tapping a chip only changes local
 * state. `onSkipForward` is called only by the confirm button, with the step chosen at that
 * moment.
 */
@Composable
internal fun PlaySkipForwardDrawer(
    visibleState: MutableTransitionState<Boolean>,
    hazeState: HazeState?,
    onDismiss: () -> Unit,
    onSkipForward: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local state remembered while the drawer stays in composition. It is not taken from or
    // reported to the caller until the confirm button is pressed.
    var selectedSeconds by remember { mutableIntStateOf(30) }
    // Reset to the default step each time the drawer is opened.
    LaunchedEffect(visibleState.targetState) {
        // The effect reruns on every change of targetState but resets only when the drawer is
        // being opened, so closing it keeps the last choice until the next open.
        if (visibleState.targetState) {
            selectedSeconds = 30
        }
    }
    FullscreenRightDrawer(
        visibleState = visibleState,
        hazeState = hazeState,
        overlayTestTag = "fullscreen-skip-forward-overlay",
        panelTestTag = "fullscreen-skip-forward-panel",
        onDismiss = onDismiss,
        modifier = modifier,
        width = 280.dp,
        dimEnabled = false,
    ) {
        DrawerHeader(
            icon = AppIcons.skip,
            title = "快进",
            actionDescription = "关闭快进",
            onDismiss = onDismiss,
            valueText = "${selectedSeconds}秒",
        )
        Column(
            modifier = Modifier.padding(SpacingTokens.spaceXl, SpacingTokens.spaceMd, SpacingTokens.spaceXl, SpacingTokens.spaceLg),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.spaceMd),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.spaceMd),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip takes equal weight in the row, so the three options split the width
                // evenly at a fixed 44 dp height.
                skipSecondsOptions.forEach { value ->
                    MediaSpeedChip(
                        label = "${value}秒",
                        selected = value == selectedSeconds,
                        onClick = { selectedSeconds = value },
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .testTag("play-skip-forward-$value"),
                    )
                }
            }
            // The confirm button is a clickable Box, not a Button. The click is the only path that
            // passes `selectedSeconds` to the caller, and nothing here closes the drawer.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable { onSkipForward(selectedSeconds) }
                    .testTag("play-skip-forward-confirm"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "快进",
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Right drawer for playback speed. The highlighted chip comes only from the `speed` passed in, so
 * a tap shows as selected after the caller updates that value.
 */
@Composable
internal fun PlaySpeedDrawer(
    visibleState: MutableTransitionState<Boolean>,
    speed: Float,
    hazeState: HazeState?,
    onDismiss: () -> Unit,
    onSelect: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    FullscreenRightDrawer(
        visibleState = visibleState,
        hazeState = hazeState,
        overlayTestTag = "fullscreen-speed-overlay",
        panelTestTag = "fullscreen-speed-panel",
        onDismiss = onDismiss,
        modifier = modifier,
        width = 280.dp,
        dimEnabled = false,
    ) {
        DrawerHeader(
            icon = AppIcons.playbackSpeed,
            title = "播放速度",
            actionDescription = "关闭播放速度",
            onDismiss = onDismiss,
            valueText = playbackSpeedText(speed),
        )
        Column(
            modifier = Modifier.padding(SpacingTokens.spaceXl, SpacingTokens.spaceMd, SpacingTokens.spaceXl, SpacingTokens.spaceLg),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.spaceMd),
            horizontalAlignment = Alignment.Start,
        ) {
            // `chunked(3)` splits the seven speeds into rows of 3, 3 and 1.
            playbackSpeeds.chunked(3).forEach { rowSpeeds ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.spaceMd),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowSpeeds.forEach { item ->
                        MediaSpeedChip(
                            label = playbackSpeedText(item),
                            selected = item == speed,
                            onClick = { onSelect(item) },
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .testTag("play-speed-${playbackSpeedText(item)}"),
                        )
                    }
                    // Pad short rows so chips keep the same width.
                    repeat(3 - rowSpeeds.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * Right drawer for aspect ratio. The rows come from `playerMappingAspectLabels` as aspect/label
 * pairs, and each test tag uses the aspect's stored value.
 */
@Composable
internal fun PlayVideoAspectDrawer(
    visibleState: MutableTransitionState<Boolean>,
    selected: XfdmVideoAspect,
    hazeState: HazeState?,
    onDismiss: () -> Unit,
    onSelect: (XfdmVideoAspect) -> Unit,
    modifier: Modifier = Modifier,
) {
    FullscreenRightDrawer(
        visibleState = visibleState,
        hazeState = hazeState,
        overlayTestTag = "fullscreen-video-aspect-overlay",
        panelTestTag = "fullscreen-video-aspect-panel",
        onDismiss = onDismiss,
        modifier = modifier,
        width = 280.dp,
        dimEnabled = false,
    ) {
        DrawerHeader(
            icon = AppIcons.aspect,
            title = "画面比例",
            actionDescription = "关闭画面比例",
            onDismiss = onDismiss,
            valueText = selected.toAspectLabel(),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SpacingTokens.spaceMd, SpacingTokens.spaceSm, SpacingTokens.spaceMd, SpacingTokens.spaceMd),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.spaceXs),
            horizontalAlignment = Alignment.Start,
        ) {
            // Selection compares the row's aspect with `selected`, and a tap sends that aspect
            // back through `onSelect`.
            playerMappingAspectLabels().forEach { (item, label) ->
                MediaQualityRow(
                    label = label,
                    selected = item == selected,
                    onClick = { onSelect(item) },
                    modifier = Modifier.testTag("play-video-aspect-${item.storedValue}"),
                )
            }
        }
    }
}

/**
 * Right drawer for enhancement mode and status. It passes no width, unlike the other drawers here,
 * and it enables dimming.
 */
@Composable
internal fun PlayVideoEnhancementDrawer(
    visibleState: MutableTransitionState<Boolean>,
    mode: XfdmVideoEnhancementMode,
    status: VideoEnhancementStatus,
    details: VideoEnhancementInfo?,
    hazeState: HazeState?,
    onDismiss: () -> Unit,
    onSetMode: (XfdmVideoEnhancementMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The content lambda is used as a column: the scrolling part takes the remaining height
    // through `weight(1f)`, and the mode selector after it stays fixed at the bottom.
    FullscreenRightDrawer(
        visibleState = visibleState,
        hazeState = hazeState,
        overlayTestTag = "fullscreen-video-enhancement-overlay",
        panelTestTag = "fullscreen-video-enhancement-panel",
        onDismiss = onDismiss,
        modifier = modifier,
        dimEnabled = true,
    ) {
        DrawerHeader(
            icon = AppIcons.enhancement,
            title = "画质增强",
            actionDescription = "关闭画质增强",
            onDismiss = onDismiss,
            valueText = status.displayLabel(),
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .testTag("video-enhancement-scrollable-content")
                .padding(SpacingTokens.spaceXl, SpacingTokens.spaceSm, SpacingTokens.spaceXl, SpacingTokens.spaceMd),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.spaceLg),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // Width is capped at 280 dp and height follows the fixed ratio. For example, at
                // 280 dp wide the sample is about 141.8 dp tall.
                VideoEnhancementSampleImage(
                    modifier = Modifier
                        .widthIn(max = 280.dp)
                        .fillMaxWidth()
                        .aspectRatio(1.9749277f),
                )
            }
            VideoEnhancementCopy(mode = mode, status = status, details = details)
        }
        // Placed outside the scrolling column, so the mode control stays visible however long the
        // copy grows.
        VideoEnhancementModeSelector(
            mode = mode,
            onSelect = onSetMode,
            modifier = Modifier
                .fillMaxWidth()
                .padding(SpacingTokens.spaceXl, SpacingTokens.spaceSm, SpacingTokens.spaceXl, SpacingTokens.spaceLg),
        )
    }
}

/**
 * A selectable row for drawer lists: a tinted background, a primary-colored bold label and a check
 * icon when selected. The label is cut to one line with an ellipsis.
 */
@Composable
private fun MediaQualityRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = playerSettingsPalette()
    val extendedColors = AppTheme.extended
    // Clickable comes before the padding, so the whole row, padding included, responds to taps.
    // The 48 dp minimum height keeps the row tall enough to tap.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(if (selected) extendedColors.brandSubtle else Color.Transparent)
            .clickable(onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = SpacingTokens.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (selected) MaterialTheme.colorScheme.primary else colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (selected) {
            Icon(
                painter = painterResource(AppIcons.check),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * An equal-size option chip. The caller supplies its size through `modifier`, and selection
 * changes the fill, border width and color, and text weight.
 */
@Composable
private fun MediaSpeedChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = playerSettingsPalette()
    val extendedColors = AppTheme.extended
    val shape = MaterialTheme.shapes.medium
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (selected) extendedColors.brandSubtle else colors.controlSubtle)
            .border(
                width = if (selected) 1.5.dp else 1.dp,
                color = if (selected) MaterialTheme.colorScheme.primary else colors.stroke,
                shape = shape,
            )
            .clickable(onClick = onClick)
            .semantics { this.selected = selected },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) MaterialTheme.colorScheme.primary else colors.textSecondary,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
        )
    }
}

/**
 * Bottom-sheet version of the quality picker. It uses the same rule as the drawer: null `selected`
 * means the automatic option, and choosing the automatic option sends null.
 */
@Composable
internal fun PlayQualityPanel(
    qualities: List<VideoQualityOption>,
    selected: String?,
    onDismiss: () -> Unit,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // `visible` is always true, so whether the sheet shows depends on whether the caller composes
    // this panel.
    XfdmBottomSheet(
        visible = true,
        onDismissRequest = onDismiss,
        modifier = modifier,
        title = "画质",
    ) {
        Column(
            modifier = Modifier.padding(horizontal = SpacingTokens.spaceLg, vertical = SpacingTokens.spaceSm),
            horizontalAlignment = Alignment.Start,
        ) {
            qualities.forEach { option ->
                SheetOptionRow(
                    title = option.label,
                    selected = (selected == null && option.isAuto) || option.id == selected,
                    onClick = { onSelect(if (option.isAuto) null else option.id) },
                )
            }
        }
        Spacer(Modifier.height(SpacingTokens.spaceSm))
    }
}

/**
 * A sheet list row that detects taps through `detectTapGestures` instead of `clickable`. Selection
 * is exposed through the semantics flag and shown by the check icon.
 */
@Composable
private fun SheetOptionRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes before `pointerInput`, so gesture detection covers the area inside the
    // padding. The pointer handler is keyed on `title` and restarts only when the title changes.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(if (selected) AppTheme.extended.brandSubtle else Color.Transparent)
            .padding(horizontal = SpacingTokens.spaceLg, vertical = SpacingTokens.spaceLg)
            .pointerInput(title) {
                detectTapGestures(onTap = { onClick() })
            }
            .semantics { this.selected = selected },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = if (selected) MaterialTheme.colorScheme.primary else AppTheme.extended.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
        if (selected) {
            Icon(
                painter = painterResource(AppIcons.check),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * Bottom-sheet version of the speed picker, with larger 48 dp tiles. It uses the same
 * three-per-row layout and exact-match highlighting as the drawer.
 */
@Composable
internal fun PlaySpeedPanel(
    speed: Float,
    onDismiss: () -> Unit,
    onSelect: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    XfdmBottomSheet(
        visible = true,
        onDismissRequest = onDismiss,
        modifier = modifier,
        title = "播放速度",
    ) {
        Column(
            modifier = Modifier.padding(horizontal = SpacingTokens.spaceLg, vertical = SpacingTokens.spaceSm),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.spaceMd),
        ) {
            playbackSpeeds.chunked(3).forEach { rowSpeeds ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.spaceMd),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowSpeeds.forEach { value ->
                        val selected = value == speed
                        // The pointer handler is keyed on Unit, so its gesture coroutine starts
                        // once per tile and keeps the `onSelect` and `value` it first captured.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp)
                                .clip(MaterialTheme.shapes.medium)
                                .background(
                                    if (selected) {
                                        AppTheme.extended.brandSubtle
                                    } else {
                                        MaterialTheme.colorScheme.surfaceVariant
                                    },
                                )
                                .border(
                                    width = if (selected) 1.5.dp else 1.dp,
                                    color = if (selected) MaterialTheme.colorScheme.primary else AppTheme.extended.strokeSub,
                                    shape = MaterialTheme.shapes.medium,
                                )
                                .pointerInput(Unit) {
                                    detectTapGestures(onTap = { onSelect(value) })
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = playbackSpeedText(value),
                                color = if (selected) MaterialTheme.colorScheme.primary else AppTheme.extended.textSecondary,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // Pads the last row, which holds one speed, with two weighted spacers, so its
                    // tile keeps the width of those in the full rows.
                    repeat(3 - rowSpeeds.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        Spacer(Modifier.height(SpacingTokens.spaceLg))
    }
}

/**
 * Bottom-sheet version of the aspect picker. It lists the same pairs from
 * `playerMappingAspectLabels` and uses the same test tags as the drawer.
 */
@Composable
internal fun PlayVideoAspectPanel(
    selected: XfdmVideoAspect,
    onDismiss: () -> Unit,
    onSelect: (XfdmVideoAspect) -> Unit,
    modifier: Modifier = Modifier,
) {
    XfdmBottomSheet(
        visible = true,
        onDismissRequest = onDismiss,
        modifier = modifier,
        title = "画面比例",
    ) {
        Column(
            modifier = Modifier.padding(horizontal = SpacingTokens.spaceLg, vertical = SpacingTokens.spaceSm),
            horizontalAlignment = Alignment.Start,
        ) {
            playerMappingAspectLabels().forEach { (item, label) ->
                SheetOptionRow(
                    title = label,
                    selected = item == selected,
                    onClick = { onSelect(item) },
                    modifier = Modifier.testTag("play-video-aspect-${item.storedValue}"),
                )
            }
        }
        Spacer(Modifier.height(SpacingTokens.spaceSm))
    }
}

/**
 * Explanatory text under the sample: a fixed description, then a status line and a mode-specific
 * note that depend on the requested mode.
 */
@Composable
private fun VideoEnhancementCopy(
    mode: XfdmVideoEnhancementMode,
    status: VideoEnhancementStatus,
    details: VideoEnhancementInfo?,
) {
    val colors = playerSettingsPalette()
    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.spaceXs),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "标准适合日常观看；Anime4K 更适合低清动画或大屏。增强越强，耗电和发热可能越明显；如果出现卡顿，可切回标准或关闭。",
            color = colors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // The status line is hidden when the requested mode is Off. The bypass reason is null when
        // `details` is null.
        if (mode != XfdmVideoEnhancementMode.Off) {
            Text(
                text = enhancementStatusMessage(mode, status, details?.anime4kBypassReason),
                color = if (status == VideoEnhancementStatus.Unavailable) {
                    MaterialTheme.colorScheme.error
                } else {
                    AppTheme.extended.danger
                },
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Shown only when Anime4kFast is the requested mode, whatever status is actually in
        // effect.
        if (mode == XfdmVideoEnhancementMode.Anime4kFast) {
            Text(
                text = "该档位下，自适应清晰度的片源会自动固定到 1080p。",
                color = AppTheme.extended.danger,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
