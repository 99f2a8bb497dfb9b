/*
 * Draws three animated selection controls: a tri-state checkbox with a Boolean overload, a switch
 * that can show a loading spinner, and a segmented control with a sliding indicator. None of them
 * stores the selected value; each renders what it is given and reports taps through its callback,
 * so the caller must pass the new value back before anything changes. Continuous feedback comes
 * from animate*AsState values that follow their target on every recomposition. One-shot pulses
 * come from an Animatable driven by a LaunchedEffect keyed on the value. Press shrink and disabled
 * dimming are done in graphicsLayer, so layout size never changes.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.selection.triStateToggleable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme
import theme.MotionTokens
import theme.ShapeTokens
import theme.SpacingTokens

/**
 * true maps to On and false to Off, and a tap reports the inverse of the current value, so
 * Indeterminate can never be produced through this overload.
 */
@Composable
fun XfdmCheckbox(
    value: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) = XfdmCheckbox(
    state = if (value) ToggleableState.On else ToggleableState.Off,
    onClick = { onCheckedChange(!value) },
    modifier = modifier,
    enabled = enabled
)

/**
 * onClick carries no new value, so the caller chooses the next state itself, for example
 * Indeterminate to On.
 */
@Composable
fun XfdmCheckbox(
    state: ToggleableState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The same source drives triStateToggleable and isPressed, so the shrink follows real touches;
    // with indication set to null, this shrink is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Indeterminate counts as filled just like On; only Off clears the gradient.
    val targetFill = if (state == ToggleableState.Off) 0f else 1f
    val fillAlpha by animateFloatAsState(targetFill, tween(150, easing = MotionTokens.Fade), label = "xfdmCheckboxFill")
    // When turning on, the mark starts 40 ms after the fill begins, so the gradient is already
    // showing as the stroke draws. When turning off there is no delay and the mark retracts while
    // the fill fades.
    val markProgress by animateFloatAsState(
        targetValue = if (state == ToggleableState.Off) 0f else 1f,
        animationSpec = tween(
            durationMillis = 300,
            delayMillis = if (state == ToggleableState.Off) 0 else 40,
            easing = MotionTokens.Mark
        ),
        label = "xfdmCheckboxMark"
    )
    // Rests at 1; only the keyframe pulse below moves it.
    val selectionScale = remember { Animatable(1f) }
    // lastState equals state on the effect's first run, so a checkbox that enters composition
    // already checked does not pulse.
    var lastState by remember { mutableStateOf(state) }

    LaunchedEffect(state) {
        if (state != lastState) {
            lastState = state
            // Only changes into On or Indeterminate pulse: the scale jumps to 0.4, overshoots to
            // 1.14 at 197 ms and settles at 1 by 340 ms. Going to Off only fades.
            if (state != ToggleableState.Off) {
                selectionScale.animateTo(
                    targetValue = 1f,
                    animationSpec = keyframes {
                        durationMillis = 340
                        0.4f at 0
                        1.14f at 197
                        1f at 340
                    }
                )
            }
        }
    }

    // The 48 dp box is the touch target and requiredSize keeps it at 48 dp even under smaller
    // constraints, while the visible square is 24 dp.
    Box(
        modifier = modifier
            .requiredSize(48.dp)
            .graphicsLayer {
                // Pressing scales the whole control to 93%, and disabling draws it at 42% alpha,
                // both without affecting layout.
                scaleX = if (isPressed) 0.93f else 1f
                scaleY = if (isPressed) 0.93f else 1f
                alpha = if (enabled) 1f else 0.42f
            }
            .triStateToggleable(
                state = state,
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Checkbox,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The outline border shows only in Off; in the other states it is transparent and the
        // gradient fill forms the edge.
        Box(
            modifier = Modifier
                .size(24.dp)
                .graphicsLayer {
                    scaleX = selectionScale.value
                    scaleY = selectionScale.value
                }
                .clip(MaterialTheme.shapes.small)
                .background(MaterialTheme.colorScheme.surface)
                .border(
                    width = 1.5.dp,
                    color = if (state == ToggleableState.Off) MaterialTheme.colorScheme.outline else Color.Transparent,
                    shape = MaterialTheme.shapes.small
                )
        ) {
            // The gradient layer stays composed and only its alpha changes, so fading in and
            // fading out both animate.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = fillAlpha }
                    .background(
                        brush = Brush.linearGradient(AppTheme.colors.fill),
                        shape = MaterialTheme.shapes.small
                    )
            )
            val markColor = AppTheme.colors.mark
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("xfdm-checkbox-mark")
            ) {
                drawCheckMark(
                    state = state,
                    color = markColor,
                    markProgress = markProgress
                )
            }
        }
    }
}

/**
 * All coordinates are fractions of the canvas size, so the mark scales with the 24 dp square.
 * Indeterminate draws a horizontal dash; every other state draws a two-stroke tick driven by
 * markProgress in 0..1.
 */
private fun DrawScope.drawCheckMark(
    state: ToggleableState,
    color: Color,
    markProgress: Float
) {
    if (state == ToggleableState.Indeterminate) {
        val start = Offset(size.width * 0.25f, size.height * 0.5f)
        // The dash starts at 25% of the width and grows to at most 75%; at progress 0.5 it ends at
        // 50%.
        val end = Offset(size.width * (0.25f + 0.5f * markProgress), size.height * 0.5f)
        drawLine(
            color = color,
            start = start,
            end = end,
            strokeWidth = size.minDimension * 0.11f,
            cap = StrokeCap.Round
        )
        return
    }
    // Progress reaches 0 once an Off animation finishes, and then nothing is drawn.
    if (markProgress <= 0f) return

    // The short stroke takes the first 42% of the progress, the long stroke the rest.
    val start = Offset(size.width * 0.23f, size.height * 0.52f)
    val corner = Offset(size.width * 0.43f, size.height * 0.7f)
    val end = Offset(size.width * 0.78f, size.height * 0.3f)
    // Progress is split 42/58 between the strokes. At 0.21, firstProgress is 0.5 and
    // secondProgress clamps from negative to 0. At 0.71, the first is clamped to 1 and the second
    // is 0.5.
    val firstProgress = (markProgress / 0.42f).coerceIn(0f, 1f)
    val secondProgress = ((markProgress - 0.42f) / 0.58f).coerceIn(0f, 1f)
    // Linear interpolation from start toward corner by the first stroke's fraction.
    val firstEnd = Offset(
        x = start.x + (corner.x - start.x) * firstProgress,
        y = start.y + (corner.y - start.y) * firstProgress
    )
    drawLine(
        color = color,
        start = start,
        end = firstEnd,
        strokeWidth = size.minDimension * 0.12f,
        cap = StrokeCap.Round
    )
    // The second stroke starts exactly at corner, so it joins the finished first stroke without a
    // gap.
    if (secondProgress > 0f) {
        drawLine(
            color = color,
            start = corner,
            end = Offset(
                x = corner.x + (end.x - corner.x) * secondProgress,
                y = corner.y + (end.y - corner.y) * secondProgress
            ),
            strokeWidth = size.minDimension * 0.12f,
            cap = StrokeCap.Round
        )
    }
}

/**
 * Thumb position follows checked, but while loading the switch ignores taps, hides the track fill
 * and shows a spinner in the thumb.
 */
@Composable
fun XfdmSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    showThumbIcon: Boolean = false,
) {
    // Haptic feedback is fired inside onValueChange before the caller's callback, so it fires only
    // for user toggles and not for programmatic changes to checked.
    val haptic = LocalHapticFeedback.current
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        if (isPressed) 0.96f else 1f,
        tween(150, easing = MotionTokens.Press),
        label = "xfdmSwitchPress"
    )
    // The fill is hidden while loading even when checked, yet the thumb still sits on the checked
    // side.
    val trackAnimated by animateFloatAsState(
        if (checked && !loading) 1f else 0f,
        tween(220, easing = MotionTokens.Fade),
        label = "xfdmSwitchTrack"
    )
    // 26 dp is the full travel: the 58 dp track minus 3 dp padding on each side minus the 26 dp
    // thumb. The thumb spans 3 to 29 dp when off and 29 to 55 dp when on.
    val thumbOffset by animateDpAsState(
        if (checked) 26.dp else 0.dp,
        tween(350, easing = MotionTokens.Spring),
        label = "xfdmSwitchThumbOffset"
    )
    val thumbScale = remember { Animatable(1f) }
    // Skips the first composition so the stretch plays only on real changes.
    var lastChecked by remember { mutableStateOf(checked) }

    LaunchedEffect(checked) {
        if (checked != lastChecked) {
            lastChecked = checked
            // If checked flips again mid-animation, the effect restarts, which cancels the running
            // animation and snaps back to 1.18.
            thumbScale.snapTo(1.18f)
            thumbScale.animateTo(1f, tween(180, easing = MotionTokens.Spring))
        }
    }

    // The height is 48 dp for the touch target, with the 32 dp track centred inside it.
    Box(
        modifier = modifier
            .requiredSize(58.dp, 48.dp)
            .graphicsLayer {
                scaleX = pressScale
                scaleY = pressScale
                alpha = if (enabled) 1f else 0.42f
            }
            .semantics {
                // Loading is tested first, so while loading its description replaces the on/off
                // description.
                stateDescription = when {
                    loading -> "加载中"
                    checked -> "开"
                    else -> "关"
                }
            }
            .toggleable(
                value = checked,
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled && !loading,
                role = Role.Switch,
                onValueChange = {
                    haptic.performHapticFeedback(if (it) HapticFeedbackType.ToggleOn else HapticFeedbackType.ToggleOff)
                    onCheckedChange(it)
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp)
                .clip(ShapeTokens.shape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .border(1.dp, AppTheme.colors.track, ShapeTokens.shape)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = trackAnimated }
                    .background(
                        brush = Brush.horizontalGradient(AppTheme.colors.fill),
                        shape = ShapeTokens.shape
                    )
            )
            // With top-start alignment, the 3 dp padding insets the 26 dp thumb equally from the
            // top and bottom of the 32 dp track.
            Box(
                modifier = Modifier
                    .padding(3.dp)
                    .requiredSize(26.dp)
                    .graphicsLayer {
                        translationX = thumbOffset.toPx()
                        scaleX = thumbScale.value
                        // The stretch is anchored on the side the thumb moves toward, so turning
                        // on bulges the thumb back to the left. Only scaleX changes.
                        transformOrigin = TransformOrigin(if (checked) 1f else 0f, 0.5f)
                    }
                    .shadow(3.dp, ShapeTokens.shape)
                    .background(AppTheme.colors.mark, ShapeTokens.shape)
                    .testTag("xfdm-switch-thumb"),
                contentAlignment = Alignment.Center
            ) {
                // The spinner takes priority over the check icon.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 2.dp,
                        trackColor = MaterialTheme.colorScheme.outline
                    )
                } else if (showThumbIcon && checked) {
                    Icon(
                        painter = painterResource(AppIcons.check),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}

/**
 * Both require checks throw IllegalArgumentException during composition if options is empty or
 * selectedIndex is out of range.
 */
@Composable
fun XfdmSegmentedControl(
    options: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: XfdmSegmentedControlColors = XfdmSegmentedControlDefaults.colors()
) {
    require(options.isNotEmpty()) { "XfdmSegmentedControl requires at least one option" }
    require(selectedIndex in options.indices) { "selectedIndex must point to an option" }

    BoxWithConstraints(
        modifier = modifier
            .height(48.dp)
            .clip(ShapeTokens.shape)
            .background(colors.containerColor)
            .border(1.dp, colors.borderColor, ShapeTokens.shape)
            .selectableGroup()
    ) {
        val padding = SpacingTokens.xs
        // Each segment gets an equal share of the width inside the padding. With 3 options in 300
        // dp and padding p, each segment is (300 − 2p)/3 and index 2 sits at p + 2 × segment.
        val segmentWidth = (maxWidth - padding * 2) / options.size
        val animatedOffset by animateDpAsState(
            targetValue = padding + segmentWidth * selectedIndex,
            animationSpec = tween(350, easing = MotionTokens.Spring),
            label = "xfdmSegmentIndicatorOffset"
        )
        // The indicator is composed before the Row, so it draws beneath the labels. It is padded
        // only vertically because its horizontal position, including the leading padding, comes
        // entirely from translationX.
        Box(
            modifier = Modifier
                .padding(vertical = padding)
                .graphicsLayer { translationX = animatedOffset.toPx() }
                .width(segmentWidth)
                .fillMaxHeight()
                .shadow(1.dp, ShapeTokens.shape)
                .background(colors.indicatorColor, ShapeTokens.shape)
                .testTag("xfdm-segment-indicator")
        )
        // The Row uses the same padding and equal weights, so each option lines up with the
        // indicator's slot.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            horizontalArrangement = Arrangement.Start
        ) {
            options.forEachIndexed { index, label ->
                SegmentOption(
                    label = label,
                    selected = index == selectedIndex,
                    enabled = enabled,
                    colors = colors,
                    onClick = { onSelected(index) }
                )
            }
        }
    }
}

/**
 * weight(1f) requires RowScope. Each option is a selectable with Role.Tab inside the
 * selectableGroup, and a disabled option dims its text to 42% alpha instead of hiding it.
 */
@Composable
private fun RowScope.SegmentOption(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    colors: XfdmSegmentedControlColors,
    onClick: () -> Unit
) {
    // Text colour cross-fades over 220 ms, while the indicator slides over 350 ms.
    val color by animateColorAsState(
        targetValue = if (selected) colors.selectedContentColor else colors.unselectedContentColor,
        animationSpec = tween(220),
        label = "xfdmSegmentTextColor"
    )
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .clip(ShapeTokens.shape)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.Tab,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = color.copy(alpha = if (enabled) 1f else 0.42f),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
        )
    }
}
