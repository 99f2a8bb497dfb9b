/*
 * Renders a settings card whose slider picks an XfdmMediaCacheLevel, with one stop per enum entry
 * and texts looked up in levelOptions by the same index. The caller owns the level: taps and drags
 * snap to the nearest stop and report it through onLevelChange, and the thumb only animates toward
 * whatever level comes back. At Max the track darkens, the dots fade out, the thumb glows and a
 * fire effect fills the track to the left of the thumb. The fire uses FireGlowEffects when it can
 * be built on API 33 and up, and otherwise the Canvas routine drawFire. Two frame-driven floats
 * feed both paths: a clock that runs while at Max and an intensity that decays after leaving it.
 */
package com.obnetor.xfdm.feature.download

import android.os.Build
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obnetor.xfdm.core.datastore.XfdmMediaCacheLevel
import com.obnetor.xfdm.core.ui.component.XfdmSettingsCard
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Entries are read by level index, both for the header at the top and for the stop labels below,
 * so their order must match XfdmMediaCacheLevel indices and there must be one entry for every
 * index up to lastIndex.
 */
private val levelOptions = listOf(
    CacheLevelOption(
        label = "\u66f4\u7701\u7a7a\u95f4",
        description = "\u53ea\u4fdd\u7559\u5fc5\u8981\u7f13\u5b58\uff0c\u6700\u5927\u9650\u5ea6\u8282\u7701\u7a7a\u95f4",
        limit = "\u7ea6 500 MB",
    ),
    CacheLevelOption(
        label = "\u6807\u51c6",
        description = "\u662f\u5e73\u8861\u7a7a\u95f4\u4e0e\u6d41\u7545\u5ea6\u7684\u6700\u597d\u9009\u62e9",
        limit = "\u7ea6 1 GB",
    ),
    CacheLevelOption(
        label = "\u66f4\u591a",
        description = "\u66f4\u79ef\u6781\u7684\u7f13\u5b58\u756a\u5267\uff0c\u540c\u65f6\u66f4\u6162\u7684\u6dd8\u6c70\u65e7\u7684",
        limit = "\u7ea6 3 GB",
    ),
    CacheLevelOption(
        label = "\u5f3a\u529b",
        description = "\u51e0\u4e4e\u4e0d\u4f1a\u4e3b\u52a8\u6dd8\u6c70\u65e7\u7684\u5185\u5bb9\uff0c\u66f4\u9002\u5408\u56de\u770b",
        limit = "\u7ea6 8 GB",
    ),
    CacheLevelOption(
        label = "\u65e0\u9650\u5236",
        description = "\u522b\u95ee\u4e86\uff0c\u6211 \u5168 \u90fd \u8981\uff01",
        limit = "\u88c5\u6ee1\u4e3a\u6b62",
    ),
)

/**
 * Holds three display strings for a level: the stop and header label, the description shown under
 * the slider, and the size text shown in the pill.
 */
private data class CacheLevelOption(val label: String, val description: String, val limit: String)

/**
 * The track is 30 dp tall, which equals the 26 dp thumb plus 2 dp of padding on each side, so the
 * thumb fills the track height exactly.
 */
private val sliderHeight = 30.dp
private val thumbSize = 26.dp
private val thumbPadding = 2.dp
private val sliderCornerRadius = 10.dp
private val thumbShape = RoundedCornerShape(9.dp)

@Composable
internal fun CacheIntensitySlider(
    level: XfdmMediaCacheLevel,
    onLevelChange: (XfdmMediaCacheLevel) -> Unit,
    modifier: Modifier = Modifier,
) {
    val extendedColors = AppTheme.extendedColors
    val accentColor = MaterialTheme.colorScheme.primary
    // This is the number of gaps between stops. For example, lastIndex 4 gives five stops at
    // fractions 0, 0.25, 0.5, 0.75 and 1.
    val lastIndex = XfdmMediaCacheLevel.entries.lastIndex
    val levelIndex = level.index

    val option = levelOptions[levelIndex]
    val isMax = level == XfdmMediaCacheLevel.Max
    // The surface is treated as dark when its luminance is under 0.5. This choice sets the alpha
    // used for the track, the border and the dots.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f

    // These are the deep, mid and hot colour stops for the Canvas fire only. The shader path
    // brings its own colours.
    val fireDeepColor = Color(0xFF6B1457)
    val fireMidColor = Color(0xFFFF57A8)
    val fireHotColor = Color(0xFFFFF0F7)
    // The guard avoids dividing by zero when only one level exists. For example, index 3 of
    // lastIndex 4 gives 0.75.
    val positionFraction = if (lastIndex == 0) 0f else levelIndex.toFloat() / lastIndex

    // The thumb slides to the new stop over 150 ms. Its animated fraction, not positionFraction,
    // drives the thumb offset, the dot dimming and the fire reveal width, so all three move
    // together.
    val thumbFraction = animateFloatAsState(
        positionFraction,
        tween(150, 0, CubicBezierEasing(0.2f, 0f, 0f, 1f)), label = "cacheThumb",
    )

    // At Max the track gradient switches to fixed dark colours. Otherwise it follows the theme.
    // All colour changes cross-fade over 400 ms.
    val trackTopColor = animateColorAsState(
        if (isMax) Color(0xFF2A1024)
        else MaterialTheme.colorScheme.surfaceVariant,
        tween(400), label = "trackTop",
    )
    val trackBottomColor = animateColorAsState(
        if (isMax) Color(0xFF170A17)
        else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (isDark) 0.72f else 0.86f),
        tween(400), label = "trackBottom",
    )
    val trackBorderColor = animateColorAsState(
        if (isMax) accentColor.copy(alpha = 0.5f)
        else MaterialTheme.colorScheme.outline.copy(alpha = if (isDark) 0.9f else 0.55f),
        tween(400), label = "trackBorder",
    )
    val dotsColor = animateColorAsState(
        MaterialTheme.colorScheme.onSurface.copy(alpha = if (isDark) 0.48f else 0.32f),
        tween(400), label = "dotColor",
    )
    // The dots fade out over 600 ms when entering Max while the thumb glow fades in over 400 ms.
    // Below 0.01 each is skipped entirely in drawing.
    val dotsAlpha = animateFloatAsState(
        if (isMax) 0f else 1f,
        tween(600), label = "dotsAlpha",
    )
    val glowAlpha = animateFloatAsState(
        if (isMax) 1f else 0f,
        tween(400), label = "thumbGlow",
    )

    // This is the fire intensity used after leaving Max. It is set to 1 on entering Max and
    // shrinks each frame through decayFire until it reaches 0.
    val fireDecay = remember { mutableFloatStateOf(0f) }
    // This holds the seconds elapsed since the first frame after entering Max. It stops advancing
    // once the effect loop is cancelled, so the fading fire keeps its last pose.
    val fireClock = remember { mutableFloatStateOf(0f) }
    // The initial value is isMax, so a card first composed at Max shows the fire at once. The
    // fade-out branch below also runs only when this flag is true.
    var fireLayerVisible by remember { mutableStateOf(isMax) }

    // While at the max level the fire clock keeps ticking; on leaving it the fire fades out frame by frame
    LaunchedEffect(isMax) {
        if (isMax) {
            fireLayerVisible = true
            fireDecay.floatValue = 1f
            // The first frame time is captured once, so the clock starts at 0 on every entry to
            // Max. drawFire relies on this for its spread-in and its strength ramp.
            val lastFrame = withFrameNanos { it }
            while (true) {
                // The loop never exits by itself. It ends only when isMax changes and
                // LaunchedEffect cancels and restarts this block.
                withFrameNanos { frame ->
                    fireClock.floatValue = (frame - lastFrame) / 1_000_000_000f
                }
            }
        } else if (fireLayerVisible) {
            // Each pass waits one frame and then multiplies the intensity by 0.9. Starting from 1,
            // it drops under the 0.004 cutoff after 53 frames.
            while (fireDecay.floatValue > 0f) {
                withFrameNanos { }
                fireDecay.floatValue = decayFire(fireDecay.floatValue)
            }
            // The layer is hidden only after the decay reaches exactly 0, which makes fireActive
            // false on the following draw.
            fireLayerVisible = false
        }
    }

    // The fire stays drawn through the fade-out after leaving Max, and not only while at Max.
    val fireActive = isMax || fireLayerVisible

    // createFireEffects returns null below API 33 or when construction throws, and that null
    // selects the Canvas fallback. The state is also set to null later if any shader call fails,
    // and that switches the path for good.
    val fireEffects = remember { mutableStateOf(createFireEffects()) }

    // Starts at 1 so the header label is fully shown when first composed at a level other than
    // Max.
    val labelAnim = remember { Animatable(1f) }

    LaunchedEffect(level) {
        if (level != XfdmMediaCacheLevel.Max) {
            labelAnim.snapTo(1f)
        } else {
            // Each change into Max replays the header label entrance from 0 to 1 over 420 ms. Any
            // other level snaps straight to the resting pose.
            labelAnim.snapTo(0f); labelAnim.animateTo(1f, tween(420, 0, CubicBezierEasing(0.33f, 1f, 0.68f, 1f)))
        }
    }

    XfdmSettingsCard(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SpacingTokens.cardPadding),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(AppIcons.cacheIntensity()),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = accentColor,
                    )
                }
                Spacer(Modifier.width(SpacingTokens.sectionGap))
                Text(
                    text = "\u7f13\u5b58\u529b\u5ea6",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.width(SpacingTokens.inlineGap))
                // The animation value is read inside the graphicsLayer block, so the entrance
                // updates the layer without recomposing the Text.
                Text(
                    text = option.label,
                    modifier = Modifier.graphicsLayer { applyLabelEnterAnimation(labelAnim.value) },
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = if (isMax) accentColor else extendedColors.textSecondary,
                        fontWeight = if (isMax) FontWeight.SemiBold else FontWeight.Normal,
                        shadow = if (isMax) Shadow(accentColor.copy(alpha = 0.6f), blurRadius = 12f) else null,
                    ),
                )
                Spacer(Modifier.weight(1f))
                // The 999 dp corner radius is larger than the pill can be, which gives it fully
                // rounded ends.
                Text(
                    text = option.limit,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(horizontal = SpacingTokens.inlineGap, vertical = 2.dp),
                    color = extendedColors.textMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Spacer(Modifier.height(SpacingTokens.sectionGap))

            // The pointerInput block is keyed only on lastIndex, so its coroutine outlives
            // recompositions. These wrappers let it read the newest level and callback instead of
            // the values captured when it started.
            val currentLevel by rememberUpdatedState(level)
            val currentOnLevelChange by rememberUpdatedState(onLevelChange)
            var thumbPressed by remember { mutableStateOf(false) }
            val thumbScale = animateFloatAsState(
                if (thumbPressed) 0.95f else 1f,
                tween(150), label = "thumb",
            )

            // BoxWithConstraints supplies maxWidth, so the thumb offset and the label positions
            // are computed in dp from the same width the gesture code measures in pixels.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("cache-intensity-slider")
                    .pointerInput(lastIndex) {
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            // The finally block below clears the pressed state even when the
                            // gesture is cancelled or the pointer leaves mid-drag.
                            thumbPressed = true
                            try {
                                val thumbSizePx = thumbSize.toPx()
                                val thumbPaddingPx = thumbPadding.toPx()
                                // The usable travel is the width minus one thumb and both
                                // paddings. For example, a 300 px width with a 78 px thumb and 6
                                // px of padding gives 210 px.
                                val trackWidth = size.width - thumbSizePx - thumbPaddingPx * 2f
                                // Snaps the pointer position to the nearest level stop
                                val selectAt: (Float) -> Unit = { x ->
                                    if (trackWidth > 0f) {
                                        // The x position is measured from the thumb centre at stop
                                        // 0. Continuing the example, x 150 gives (150 − 6 − 39) /
                                        // 210 = 0.5, and the result is clamped to the range 0 to
                                        // 1.
                                        val fraction = ((x - thumbPaddingPx - thumbSizePx / 2f) / trackWidth)
                                            .coerceIn(0f, 1f)
                                        // Rounding picks the nearest stop. With lastIndex 4, a
                                        // fraction of 0.5 gives index 2 and a fraction of 0.6
                                        // gives round(2.4) = 2.
                                        val target = XfdmMediaCacheLevel.fromIndex((fraction * lastIndex).roundToInt())
                                        // The callback fires only when the stop changes, so
                                        // dragging within one stop's range does not repeat calls.
                                        if (target != currentLevel) currentOnLevelChange(target)
                                    }
                                }
                                // The press itself selects a stop, so a tap anywhere on the track
                                // jumps there without needing a drag.
                                selectAt(down.position.x)
                                // Each move event is consumed so parents do not also react to it,
                                // and the level is re-snapped on every event until the pointer
                                // lifts.
                                horizontalDrag(down.id) { change ->
                                    change.consume()
                                    selectAt(change.position.x)
                                }
                            } finally {
                                thumbPressed = false
                            }
                        }
                    },
            ) {
                // This matches trackWidth in the gesture code, so a thumb drawn at a given
                // fraction sits where a touch at that fraction lands.
                val innerWidth = maxWidth - thumbSize - thumbPadding * 2
                // At fraction 0 the thumb sits at 2 dp, and at fraction 1 it sits at the far end
                // less one thumb and 2 dp.
                val thumbOffset = innerWidth * thumbFraction.value + thumbPadding
                Column(modifier = Modifier.fillMaxWidth()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(sliderHeight)
                            .clip(RoundedCornerShape(sliderCornerRadius))
                            .background(Brush.linearGradient(listOf(trackTopColor.value, trackBottomColor.value)))
                            .border(1.dp, trackBorderColor.value, RoundedCornerShape(sliderCornerRadius)),
                    ) {
                        // Children stack in declaration order: dots first, then the fire, then the
                        // thumb on top.
                        Canvas(Modifier.fillMaxSize()) {
                            if (dotsAlpha.value > 0.01f) {
                                drawLevelDots(lastIndex + 1, thumbFraction.value, dotsColor.value, dotsAlpha.value)
                            }
                        }

                        // The value is read once into a local. If a failure sets the state to null
                        // during drawing, this pass keeps its reference and the next recomposition
                        // swaps to the Canvas branch.
                        val effects = fireEffects.value
                        if (effects != null) {
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .graphicsLayer {
                                        // When inactive, the layer is hidden and its render effect
                                        // is cleared, rather than the Box being removed from the
                                        // tree.
                                        if (!fireActive) {
                                            alpha = 0f
                                            renderEffect = null
                                            return@graphicsLayer
                                        }
                                        alpha = 1f
                                        // This passes the layer size, the clock, the intensity (1
                                        // at Max, else the decaying value), a reveal x that runs
                                        // 2% of the width past the thumb fraction and is capped at
                                        // the full width, and 0.9 times the density.
                                        val effect = runCatching {
                                            effects.createGlowEffect(
                                                size.width,
                                                size.height,
                                                fireClock.floatValue,
                                                if (isMax) 1f else fireDecay.floatValue,
                                                size.width * min(thumbFraction.value + 0.02f, 1f),
                                                density * 0.9f,
                                            )
                                        }.getOrNull()
                                        // A successful effect becomes the render effect of this
                                        // layer, which applies it to the fire rectangle drawn
                                        // behind the content.
                                        if (effect != null) {
                                            renderEffect = effect.asComposeRenderEffect()
                                        } else {
                                            // Shader effect failed; fall back to the canvas fire
                                            fireEffects.value = null
                                        }
                                    }
                                    .drawBehind {
                                        // The check matches the layer block, so no shader work
                                        // happens while the layer is hidden.
                                        if (!fireActive) return@drawBehind
                                        // The uniforms get the same size, clock and intensity as
                                        // the glow effect, so both stay on one frame's values.
                                        val updated = runCatching {
                                            effects.updateFireUniforms(
                                                size.width,
                                                size.height,
                                                fireClock.floatValue,
                                                if (isMax) 1f else fireDecay.floatValue,
                                            )
                                        }
                                        // A throw here also clears fireEffects and skips this
                                        // frame's draw. Later frames then use the Canvas fire.
                                        if (updated.isSuccess) {
                                            drawRect(brush = effects.fireBrush)
                                        } else {
                                            fireEffects.value = null
                                        }
                                    },
                            )
                        } else {
                            // This is the fallback path: drawFire paints across the full track,
                            // but only the part left of the reveal line shows.
                            Canvas(Modifier.fillMaxSize()) {
                                if (fireActive) {
                                    val intensity = if (isMax) 1f else fireDecay.floatValue
                                    // For example, a thumb fraction of 0.5 reveals 52% of the
                                    // width, and any fraction from 0.98 upward reveals all of it.
                                    val revealWidth = size.width * min(thumbFraction.value + 0.02f, 1f)
                                    clipRect(0f, 0f, revealWidth, size.height) {
                                        drawFire(fireClock.floatValue, intensity, fireDeepColor, fireMidColor, fireHotColor)
                                    }
                                }
                            }
                        }

                        // The y offset equals thumbPadding, which centres the 26 dp thumb in the
                        // 30 dp track.
                        Box(
                            Modifier
                                .offset(thumbOffset, thumbPadding)
                                .size(thumbSize)
                                .graphicsLayer { applyThumbScale(thumbScale.value) }
                                .drawBehind {
                                    // The glow is drawn before the thumb's own shadow and clip in
                                    // the modifier chain, so its 30 dp and 52 dp radii reach past
                                    // the 26 dp thumb. The track's clip still bounds it.
                                    if (glowAlpha.value > 0.01f) {
                                        val glowCenter = Offset(size.width / 2f, size.height / 2f)
                                        val innerRadius = 30.dp.toPx()
                                        val outerRadius = 52.dp.toPx()
                                        drawCircle(
                                            brush = Brush.radialGradient(
                                                colors = listOf(
                                                    accentColor.copy(alpha = glowAlpha.value * 0.55f),
                                                    Color.Transparent,
                                                ),
                                                center = glowCenter,
                                                radius = innerRadius,
                                            ),
                                            radius = innerRadius,
                                            center = glowCenter,
                                        )
                                        drawCircle(
                                            brush = Brush.radialGradient(
                                                colors = listOf(
                                                    accentColor.copy(alpha = glowAlpha.value * 0.28f),
                                                    Color.Transparent,
                                                ),
                                                center = glowCenter,
                                                radius = outerRadius,
                                            ),
                                            radius = outerRadius,
                                            center = glowCenter,
                                        )
                                    }
                                }
                                .shadow(3.dp, thumbShape, clip = false)
                                .clip(thumbShape)
                                .background(
                                    Brush.linearGradient(
                                        listOf(Color(0xFFFFFFFF), Color(0xFFF0F0F2), Color(0xFFE4E4E6)),
                                    ),
                                )
                                .border(0.5.dp, Color(0x14000000), thumbShape),
                        )
                    }

                    // This is a fixed 40 dp strip below the track in which labels are placed by
                    // absolute x offsets, not by a Row.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = SpacingTokens.sectionGap)
                            .height(40.dp),
                    ) {
                        // Each label's tap target maps its index back to a level through
                        // fromIndex, so list order decides which level a label selects.
                        levelOptions.forEachIndexed { index, levelOption ->
                            val selected = index == levelIndex
                            val optionLevel = XfdmMediaCacheLevel.fromIndex(index)
                            val fraction = if (lastIndex == 0) 0f else index.toFloat() / lastIndex
                            // The label centre follows the same formula as the thumb centre. For
                            // example, fraction 0.5 gives 2 + 13 + innerWidth × 0.5 dp.
                            val labelCenter = thumbPadding + thumbSize / 2 + innerWidth * fraction
                            val labelStyle = TextStyle(
                                color = if (selected && isMax) accentColor else if (selected) accentColor else extendedColors.textMuted,
                                fontSize = 12.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                shadow = if (selected && isMax) Shadow(accentColor.copy(alpha = 0.6f), blurRadius = 12f) else null,
                                textAlign = TextAlign.Center,
                                lineHeight = 16.sp,
                            )
                            // The offset puts the label's left edge on the centre point. Unbounded
                            // wrapping keeps long labels from being squeezed, and the layer shift
                            // of half the label's width then centres the text on the stop.
                            Text(
                                text = levelOption.label,
                                modifier = Modifier
                                    .align(Alignment.TopStart)
                                    .offset(x = labelCenter)
                                    .wrapContentWidth(unbounded = true)
                                    .graphicsLayer { offsetThumbHalfWidth() }
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                    ) {
                                        // The padding after clickable lies inside the tap area,
                                        // which widens the target around the text.
                                        if (optionLevel != level) onLevelChange(optionLevel)
                                    }
                                    .padding(SpacingTokens.labelPadding, SpacingTokens.labelPadding),
                                maxLines = 2,
                                style = labelStyle,
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(SpacingTokens.sectionGap))
            // The description follows the selected level at once, with no animation.
            Text(
                text = option.description,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = SpacingTokens.labelPadding),
                color = extendedColors.textSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

// -- helpers --

private fun createFireEffects(): FireGlowEffects? =
    if (Build.VERSION.SDK_INT >= 33) runCatching { FireGlowEffects() }.getOrNull() else null

/**
 * Draws one dot per stop across the track, dimming those at or left of the thumb.
 */
private fun DrawScope.drawLevelDots(count: Int, fraction: Float, color: Color, alpha: Float) {
    // With fewer than two stops, the count − 1 divisor below would be zero.
    if (count < 2) return
    // The 15 dp inset equals thumbPadding plus half the thumb, so each dot lines up with the thumb
    // centre at its stop.
    val startX = 15.dp.toPx()
    val span = size.width - 30.dp.toPx()
    val radius = 2.5.dp.toPx()
    for (i in 0 until count) {
        // With a count of 5, the positions are 0, 0.25, 0.5, 0.75 and 1. The 0.001 margin in the
        // dimming test counts the stop under the thumb as passed despite float error.
        val position = i.toFloat() / (count - 1)
        val x = position * span + startX
        // Stops already passed by the thumb are dimmed
        val dotColor = color.copy(alpha = (if (position <= fraction + 0.001f) 0.25f else 1f) * alpha)
        drawCircle(dotColor, radius, Offset(x, size.height / 2f))
    }
}

/**
 * Paints an animated fire over the whole draw area from four additive layers: a base gradient,
 * flame columns, sparks and an edge glow. Brightness and colour heat rise toward the right edge,
 * and the time argument must count up from 0.
 */
private fun DrawScope.drawFire(
    time: Float,
    intensity: Float,
    deepColor: Color,
    midColor: Color,
    hotColor: Color,
) {
    val width = size.width
    val height = size.height
    // At time 0 nothing is drawn, which is the case on the first frame after entering Max.
    if (time <= 0f || intensity <= 0f) return
    // Strength ramps in over 0.6 s. For example, time 0.3 at intensity 1 gives 0.5, and every
    // alpha below scales by it.
    val strength = (time / 0.6f).coerceIn(0f, 1f) * intensity
    // The fire spreads in from the right edge at first
    val revealStart = width * (1f - (time / 0.55f).coerceIn(0f, 1f))
    // For example, time 0.275 starts the clip at half the width, and from 0.55 s on the whole
    // width is drawn.
    clipRect(revealStart, 0f, width, height) {
        drawRect(
            brush = Brush.horizontalGradient(
                0f to deepColor.copy(alpha = 0f),
                0.35f to deepColor.copy(alpha = strength * 0.3f),
                0.85f to midColor.copy(alpha = strength * 0.45f),
                1f to hotColor.copy(alpha = strength * 0.65f),
                startX = 0f,
                endX = width,
            ),
            size = Size(width, height),
            blendMode = BlendMode.Plus,
        )

        // Flickering flame columns
        val columnCount = (width / 4.dp.toPx()).toInt().coerceIn(24, 120)
        val countF = columnCount.toFloat()
        // The column count is one per 4 dp, clamped to between 24 and 120. Adding 1.2 px to each
        // width makes neighbouring columns overlap so no seams show between them.
        val columnWidth = width / countF + 1.2f
        for (i in 0 until columnCount) {
            val fi = i.toFloat()
            val centerX = (fi + 0.5f) / countF * width
            val t = centerX / width
            // The seed depends only on the column index and always lies between 0 and 1, so each
            // column keeps the same phase offset from frame to frame.
            val seed = fract(sin(fi * 12.9898f) * 43758.5f)
            // Three sines with weights 1, 0.5 and 0.25 sum to between −1.75 and 1.75, and scaling
            // by 0.35 and shifting by 0.5 gives roughly −0.11 to 1.11.
            val wave = (sin(30f * t + 15f * time + 6.28f * seed) +
                sin(17f * t + 8f * time + 3.14f * seed) * 0.5f +
                sin(52f * t + 25f * time + seed * 10f) * 0.25f) * 0.35f + 0.5f
            // smoothstep squeezes the wave into the range 0 to 1, and the (0.72t + 0.28) factor
            // makes columns at the left edge at most 28% as strong as those at the right.
            val flame = ((smoothstep(0.08f, 0.92f, wave) * 0.65f + 0.35f) * (0.72f * t + 0.28f) * strength)
                .coerceIn(0f, 1f)
            // Columns with alpha at or below 0.02 are skipped to avoid invisible draws.
            if (!(flame <= 0.02f)) {
                // t^3.5 keeps the hot colour to the right end. At t = 0.5 it weighs only about
                // 0.09.
                val baseColor = lerp(lerp(deepColor, midColor, t), hotColor, t.pow(3.5f))
                // Heights run from 30% to 92% of the area as the flame goes from 0 to 1, and each
                // column is centred vertically.
                val columnHeight = (0.62f * flame + 0.3f) * height
                drawRect(
                    color = baseColor.copy(alpha = flame),
                    topLeft = Offset(centerX - columnWidth / 2f, (height - columnHeight) / 2f),
                    size = Size(columnWidth, columnHeight),
                    blendMode = BlendMode.Plus,
                )
            }
        }

        // Rising sparks
        for (i in 0 until 14) {
            // Each of the 14 sparks gets a fixed seed, and from it a speed between 0.4 and 0.7
            // cycles per second.
            val seed = fract(sin(i * 78.233f) * 12345.6f)
            // fract wraps progress back to 0, so each spark loops forever, restarting at the right
            // edge.
            val progress = fract((seed * 0.3f + 0.4f) * time + seed)
            // A spark travels from the right edge leftward by up to 92% of the width.
            val x = width - progress * width * 0.92f
            // The spark sways up and down by up to 32% of the height and rises by up to 22% of it
            // as it travels.
            val y = height / 2f + sin(11f * seed + time * 2f) * height * 0.32f - progress * height * 0.22f
            val fade = 1f - progress
            // Squaring the fade makes sparks dim quickly. At half progress they keep 25% of the
            // strength.
            val sparkAlpha = fade * fade * strength
            if (!(sparkAlpha <= 0.02f)) {
                drawCircle(
                    color = hotColor.copy(alpha = sparkAlpha),
                    radius = 0.06f * height * (seed + 0.6f),
                    center = Offset(x, y),
                    blendMode = BlendMode.Plus,
                )
            }
        }

        // Pulsing glow at the right edge
        val pulse = sin(2.8f * time) * 0.15f + 0.85f
        // pulse ranges from 0.7 to 1.0, and the glow is centred on the right edge with a radius of
        // 1.15 times the height.
        val glowRadius = height * 1.15f
        val glowCenter = Offset(width, height / 2f)
        drawCircle(
            brush = Brush.radialGradient(
                0f to hotColor.copy(alpha = 0.9f * strength * pulse),
                0.5f to midColor.copy(alpha = strength * 0.5f * pulse),
                1f to midColor.copy(alpha = 0f),
                center = glowCenter,
                radius = glowRadius,
            ),
            radius = glowRadius,
            center = glowCenter,
            blendMode = BlendMode.Plus,
        )
    }
}

/**
 * Returns the part of the value after its floor, always at least 0 and below 1. For example, −0.3
 * gives 0.7.
 */
private fun fract(value: Float): Float = value - floor(value)

/**
 * Shrinks the value by 10% per call and snaps it to 0 below 0.004, so the fade-out loop above is
 * sure to end.
 */
private fun decayFire(value: Float): Float {
    if (value <= 0f) return 0f
    val next = value * 0.9f
    if (next < 0.004f) return 0f
    return next
}

/**
 * Returns 0 at or below edge0 and 1 at or above edge1, with a smooth curve in between. For
 * example, x 0.5 with edges 0.08 and 0.92 gives 0.5.
 */
private fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
    val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
    // This is the cubic 3t² − 2t³, whose slope is zero at both ends.
    return t * t * (3f - t * 2f)
}

/**
 * Shifts the layer left by half its own measured width, so a left edge placed at a point ends up
 * centred on it.
 */
private fun GraphicsLayerScope.offsetThumbHalfWidth() {
    translationX = -(this.size.width / 2f)
}

/**
 * Scales both axes by the same factor, which is 0.95 while the thumb is pressed.
 */
private fun GraphicsLayerScope.applyThumbScale(scale: Float) {
    scaleX = scale
    scaleY = scale
}

/**
 * At f = 0 the label is invisible, 18 dp lower and tipped −80 degrees about its bottom centre. At
 * f = 0.5 it is half visible, 9 dp lower and tipped −40 degrees.
 */
private fun GraphicsLayerScope.applyLabelEnterAnimation(f: Float) {
    alpha = f
    translationY = (1f - f) * 18.dp.toPx()
    rotationX = (1f - f) * -80f
    transformOrigin = TransformOrigin(0.5f, 1f)
    // Camera distance scales with density so the 3D tilt looks alike on every screen.
    cameraDistance = 12f * this.density
}
