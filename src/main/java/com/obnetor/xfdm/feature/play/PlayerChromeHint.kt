/*
 * Shows a landscape player overlay that dims the screen, cuts a ringed hole over each reported
 * control and points a bubble with a leader line at it. Controls report their coordinates through
 * withTargetPosition. The overlay converts them into rects relative to its own root and draws the
 * scrim and holes. A custom Layout measures the bubbles and asks layoutBubbles where to put them.
 * Those placements are written back into state for the draw pass to use.
 * shouldShowLandscapeChromeHint decides whether the overlay should be shown at all.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppShapes
import theme.AppTheme
import theme.SpacingTokens
import kotlin.math.roundToInt

/**
 * Each entry maps a target to its icon, name and description, and this list sets the order in
 * which bubbles are composed. Their on-screen order comes from the anchors' x positions instead.
 */
private val hints = listOf(
    ChromeHintEntry(ChromeHintTarget.Speed, AppIcons.speed, "倍速", "调整播放速度"),
    ChromeHintEntry(ChromeHintTarget.VideoEnhancement, AppIcons.videoEnhancement, "画质增强", "画面更清晰"),
    ChromeHintEntry(ChromeHintTarget.SkipForward, AppIcons.skipForward, "快进", "一键跳过片段"),
    ChromeHintEntry(ChromeHintTarget.Cast, AppIcons.cast, "投屏", "投到电视上看"),
    ChromeHintEntry(ChromeHintTarget.Settings, AppIcons.settings, "设置", "更多调整在这里"),
)

/**
 * Used three ways: as the offset from an anchor's center to the bubble edge line, as the upper
 * bound of the drawn hole, and as the start distance of each leader line.
 */
private val holeRadius = 22.dp
private val strokeWidth = 2.dp
private val lineWidth = 1.5.dp
private val dotRadius = 3.dp
private val bubbleMaxWidth = 168.dp
private val itemSpacing = SpacingTokens.medium
private val edgePadding = SpacingTokens.small
/**
 * This is the vertical distance between the hole edge line (anchor center ± holeRadius) and the
 * nearest edge of the bubble.
 */
private val bubbleGap = 32.dp

/**
 * Keeps the leader's end this far from a bubble's left and right edges, unless the bubble is too
 * narrow for that.
 */
private val edgeInset = 14.dp

/**
 * With a null callback the receiver is returned as is, so no positioning listener is added.
 */
internal fun Modifier.withTargetPosition(
    target: ChromeHintTarget,
    onTargetPositioned: ((ChromeHintTarget, LayoutCoordinates) -> Unit)?,
): Modifier = if (onTargetPositioned == null) {
    this
} else {
    onGloballyPositioned { onTargetPositioned(target, it) }
}

/**
 * Returns the entries in the order of the hints list, not in the order of the set, and drops
 * targets that have no entry.
 */
internal fun filterPresentHints(present: Set<ChromeHintTarget>): List<ChromeHintEntry> =
    hints.filter { it.target in present }

/**
 * Returns true only when every condition allows the hint, including the flag that it has not been
 * shown before.
 */
internal fun shouldShowLandscapeChromeHint(
    hintAlreadyShown: Boolean,
    isLandscape: Boolean,
    controlsVisible: Boolean,
    isLocked: Boolean,
    isInPictureInPicture: Boolean,
    isCasting: Boolean,
    isPlaying: Boolean,
    hasError: Boolean,
    isLoading: Boolean,
): Boolean = !hintAlreadyShown && isLandscape && controlsVisible && !isLocked && !isInPictureInPicture &&
    !isCasting && isPlaying && !hasError && !isLoading

/**
 * The icon has a null content description, so accessibility relies on the two texts. The bubble
 * width is capped by the caller's constraints, not here.
 */
@Composable
private fun HintBubble(entry: ChromeHintEntry, modifier: Modifier = Modifier) {
    val colors = AppTheme.extendedColors
    val shape = AppShapes.medium
    Row(
        modifier
            .clip(shape)
            .background(colors.mediaElevated)
            .border(1.dp, colors.onMedia.copy(alpha = 0.14f), shape)
            .padding(horizontal = SpacingTokens.large, vertical = SpacingTokens.medium),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
    ) {
        Icon(
            painter = painterResource(entry.icon),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.brand300,
        )
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(
                entry.name,
                color = colors.onMedia,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                entry.description,
                color = colors.onMedia.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

// Anchors in the upper half get their bubbles below them, the others above; each row is
// centered on its anchors and kept inside the edge padding.
internal fun layoutBubbles(
    containerWidth: Int,
    containerHeight: Int,
    anchors: Map<ChromeHintTarget, Rect>,
    bubbleSizes: Map<ChromeHintTarget, IntSize>,
    holeRadiusPx: Float,
    gapPx: Float,
    itemSpacingPx: Float,
    edgePaddingPx: Float,
    edgeInsetPx: Float,
): Map<ChromeHintTarget, HintBubblePlacement> {
    // Targets that have an anchor but no measured size are dropped, so they get no placement.
    val placements = mutableMapOf<ChromeHintTarget, HintBubblePlacement>()
    val targets = anchors.entries.filter { it.key in bubbleSizes }
    // An anchor whose center lies exactly at half the height goes into the second (bottom) group.
    val groups = listOf(
        targets.filter { it.value.center.y < containerHeight / 2f },
        targets.filterNot { it.value.center.y < containerHeight / 2f },
    )
    groups.forEachIndexed { index, group ->
        if (group.isEmpty()) return@forEachIndexed
        val isTop = index == 0
        val sorted = group.sortedBy { it.value.center.x }
        val widths = sorted.map { bubbleSizes.getValue(it.key).width.toFloat() }
        val totalWidth = widths.sum() + itemSpacingPx * (sorted.size - 1)
        val centerX = sorted.map { it.value.center.x }.average().toFloat()
        // The right-edge clamp runs first and the left clamp last, so the left padding wins when a
        // row is wider than the container. Example: container 800, padding 8, widths 120 and 140,
        // spacing 16 give a total of 276. Centers 740 and 780 average to 760, so the left edge
        // would be 622. It is clamped to 800 − 8 − 276 = 516.
        val left = (centerX - totalWidth / 2f)
            .coerceAtMost(containerWidth - edgePaddingPx - totalWidth)
            .coerceAtLeast(edgePaddingPx)
        // Every bubble in a row shares one edge line, set by the lowest anchor of the top row or
        // the highest anchor of the bottom row. This keeps the row aligned.
        val edgeY = if (isTop) sorted.maxOf { it.value.center.y } + holeRadiusPx else sorted.minOf { it.value.center.y } - holeRadiusPx
        var cursor = left
        sorted.forEachIndexed { i, (target, anchor) ->
            val size = bubbleSizes.getValue(target)
            val width = size.width.toFloat()
            val height = size.height.toFloat()
            // For bottom rows the bubble's height is subtracted so that its bottom edge, not its
            // top, sits gapPx above the line.
            val top = if (isTop) edgeY + gapPx else edgeY - gapPx - height
            val bounds = Rect(Offset(cursor, top), Size(width, height))
            // Each bound is clamped toward the center so the range never inverts. Example: with
            // width 20 and inset 14, left + 14 and right − 14 both become the center, so the arrow
            // is pinned there.
            val arrowX = anchor.center.x.coerceIn(
                (bounds.left + edgeInsetPx).coerceAtMost(bounds.center.x),
                (bounds.right - edgeInsetPx).coerceAtLeast(bounds.center.x),
            )
            val arrowY = if (isTop) bounds.top else bounds.bottom
            val leaderEnd = Offset(arrowX, arrowY)
            val delta = leaderEnd - anchor.center
            // The floor of 1 avoids dividing by zero when the leader end falls exactly on the
            // anchor center.
            val distance = delta.getDistance().coerceAtLeast(1f)
            val direction = Offset(delta.x / distance, delta.y / distance)
            // The line starts holeRadiusPx out from the center along the direction to the bubble,
            // so it begins at the hole's outer radius rather than inside it.
            val leaderStart = anchor.center + direction * holeRadiusPx
            placements[target] = HintBubblePlacement(bounds, leaderStart, leaderEnd)
            // Advances by the measured width plus spacing. This matches the totalWidth used to
            // center the row.
            cursor += widths[i] + itemSpacingPx
        }
    }
    return placements
}

/**
 * Measures each bubble, gets placements from layoutBubbles, reports them through onPlaced during
 * measurement, and then places the bubbles at the rounded top-left corners of their bounds.
 */
@Composable
private fun HintBubbleLayout(
    anchors: Map<ChromeHintTarget, Rect>,
    onPlaced: (Map<ChromeHintTarget, HintBubblePlacement>) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Layout(content = content, modifier = modifier) { measurables, constraints ->
        val bubbleConstraints = constraints.copy(minWidth = 0, maxWidth = minOf(bubbleMaxWidth.roundToPx(), constraints.maxWidth), minHeight = 0)
        // Children without a ChromeHintTarget layoutId are never measured, so they are also never
        // placed.
        val placeables = measurables.mapNotNull {
            val t = it.layoutId as? ChromeHintTarget ?: return@mapNotNull null
            t to it.measure(bubbleConstraints)
        }
        val sizes = placeables.associate { (t, p) -> t to androidx.compose.ui.unit.IntSize(p.width, p.height) }
        val placements = layoutBubbles(
            containerWidth = constraints.maxWidth,
            containerHeight = constraints.maxHeight,
            anchors = anchors,
            bubbleSizes = sizes,
            holeRadiusPx = holeRadius.toPx(),
            gapPx = bubbleGap.toPx(),
            itemSpacingPx = itemSpacing.toPx(),
            edgePaddingPx = edgePadding.toPx(),
            edgeInsetPx = edgeInset.toPx(),
        )
        // This runs on every measure pass, so the overlay's placements state always matches the
        // latest bubble positions.
        onPlaced(placements)
        layout(constraints.maxWidth, constraints.maxHeight) {
            placeables.forEach { (target, placeable) ->
                val placement = placements[target] ?: return@forEach
                val bounds = placement.bounds
                placeable.place(bounds.left.roundToInt(), bounds.top.roundToInt())
            }
        }
    }
}

/**
 * The first composition has no root coordinates, so it draws nothing. Holes and bubbles appear
 * after onGloballyPositioned stores the root and triggers recomposition.
 */
@Composable
internal fun LandscapeChromeHintOverlay(
    anchors: Map<ChromeHintTarget, ChromeHintAnchor>,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.extendedColors
    // Holds the overlay's own positioned coordinates. Each anchor rect is measured relative to
    // them.
    var rootCoordinates by remember { mutableStateOf<ChromeHintAnchor?>(null) }
    val root = rootCoordinates?.coordinates?.takeIf { it.isAttached }
    // Anchors whose coordinates are no longer attached are left out, so a control that has left
    // the tree gets no hole or bubble.
    val anchorRects: Map<ChromeHintTarget, Rect> = if (root == null) {
        emptyMap()
    } else {
        buildMap {
            for ((target, anchor) in anchors) {
                if (anchor.coordinates.isAttached) {
                    // Passing false means the box is not clipped by ancestors' bounds.
                    put(target, root.localBoundingBoxOf(anchor.coordinates, false))
                }
            }
        }
    }
    // The bubble set follows the anchored targets, so a control that is not on screen gets no
    // bubble.
    val shownHints = filterPresentHints(anchorRects.keys)
    // If no anchor resolved, the overlay draws nothing and shows no bubbles or button. Taps are
    // still caught and dismiss it.
    val visible = anchorRects.isNotEmpty()
    // Filled by HintBubbleLayout's onPlaced. It stays empty until the first measure pass, so
    // leader lines appear only after the bubbles have been laid out.
    var placements by remember { mutableStateOf<Map<ChromeHintTarget, HintBubblePlacement>>(emptyMap()) }
    val scrim = colors.mediaScrim.copy(alpha = 0.78f)
    val brand = colors.brand300

    Box(
        modifier
            .testTag("landscape-chrome-hint")
            .onGloballyPositioned { rootCoordinates = ChromeHintAnchor.create(it) }
            .semantics(mergeDescendants = false) { contentDescription = "横屏播放器功能提示，点按任意位置关闭" }
            .pointerInput(Unit) { detectTapGestures { onDismiss() } }
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawBehind {
                if (!visible) return@drawBehind
                drawRect(scrim)
                val strokePx = strokeWidth.toPx()
                // The radius is capped at half the anchor's shorter side. Example: holeRadius at
                // 44 px and a 44×30 px anchor give min(44, 15) = 15 px.
                anchorRects.values.forEach { bounds ->
                    val radius = minOf(
                        holeRadius.toPx(),
                        minOf(bounds.width, bounds.height) / 2f,
                    )
                    // The hole is cleared first and the ring is then stroked at the same radius,
                    // so the ring outlines the hole.
                    drawCircle(Color.Transparent, radius, bounds.center, blendMode = BlendMode.Clear)
                    drawCircle(brand, radius, bounds.center, style = Stroke(strokePx))
                }
                val lineWidthPx = lineWidth.toPx()
                val dotRadiusPx = dotRadius.toPx()
                // Each line runs from the hole's radius to the bubble edge, and a dot marks the
                // end at the hole.
                placements.values.forEach { placement ->
                    drawLine(brand, placement.leaderStart, placement.leaderEnd, lineWidthPx)
                    drawCircle(brand, dotRadiusPx, placement.leaderStart)
                }
            },
    ) {
        // Bubbles and the button share the same visibility as the drawn scrim.
        if (visible) {
            HintBubbleLayout(
                anchors = anchorRects,
                onPlaced = { placements = it },
                modifier = Modifier.matchParentSize(),
            ) {
                shownHints.forEach { entry ->
                    HintBubble(
                        entry = entry,
                        modifier = Modifier.layoutId(entry.target),
                    )
                }
            }

            // Hint text and dismiss button, shifted left of center
            Column(
                modifier = Modifier.align(BiasAlignment(horizontalBias = -0.5f, verticalBias = 0f)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
            ) {
                Text(
                    "点按任意位置关闭",
                    color = colors.onMedia.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall,
                )
                // The button has its own button role and description, and it calls the same
                // onDismiss as a tap anywhere on the overlay.
                Box(
                    Modifier
                        .testTag("landscape-chrome-hint-dismiss")
                        .height(32.dp)
                        .clip(CircleShape)
                        .background(Brush.horizontalGradient(colors.brandGradient))
                        .semantics {
                            contentDescription = "知道了"
                            role = Role.Button
                        }
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = SpacingTokens.extraSmall),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("知道了", color = colors.onMedia, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
