/*
 * Draws a labelled button whose shape, padding, height, icon size and text style come from the
 * Small or Large size, and whose colors depend on enabled. Presses reported by the shared
 * interactionSource drive a short scale animation, and clicks go through debouncedClickable, whose
 * hit area withMinTouchTarget enlarges. The content row shows at most one leading element (spinner
 * or icon), the single-line label, then an optional trailing icon.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import theme.AppShapes
import theme.MotionTokens
import theme.SpacingTokens

@Composable
fun XfdmButton(
    text: String,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    size: XfdmButtonSize = XfdmButtonSize.Small,
    colors: ButtonColors = ButtonDefaults.tonal(),
    enabled: Boolean = true,
    loading: Boolean = false,
    iconRes: Int? = null,
    leadingIcon: Painter? = null,
    trailingIconRes: Int? = null
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Clicks are off when there is no handler, when disabled, or while loading. Colors below only
    // check enabled, so a loading button keeps its normal colors but ignores taps.
    val clickEnabled = onClick != null && enabled && !loading
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed && clickEnabled) {
            if (size == XfdmButtonSize.Large) 0.985f else 0.96f
        } else 1f,
        animationSpec = tween(
            durationMillis = 150,
            easing = MotionTokens.easing
        ),
        label = "xfdmButtonPress"
    )
    val containerColor = if (enabled) colors.container else colors.disabledContainer
    val contentColor = if (enabled) colors.content else colors.disabledContent
    // A configured border is dropped entirely when disabled rather than switched to a disabled
    // color.
    val borderColor = colors.border?.takeIf { enabled }
    val isSmall = size == XfdmButtonSize.Small
    val shape = if (isSmall) {
        AppShapes.small
    } else {
        MaterialTheme.shapes.medium
    }
    val horizontalPadding = if (isSmall) SpacingTokens.horizontalSmall else SpacingTokens.horizontalLarge
    val verticalPadding = if (isSmall) SpacingTokens.verticalSmall else SpacingTokens.verticalLarge
    val minHeight = if (isSmall) SmallHeight else LargeHeight
    val iconSize = if (isSmall) 12.dp else 16.dp
    val labelTextStyle = if (isSmall) {
        MaterialTheme.typography.labelMedium
    } else {
        MaterialTheme.typography.labelLarge
    }
    // The Button role is added only when a handler exists; a null onClick leaves a plain,
    // non-interactive label.
    val semantics = if (onClick != null) {
        Modifier.semantics(mergeDescendants = false) {
            role = Role.Button
        }
    } else {
        Modifier
    }

    Box(
        modifier = modifier
            .then(semantics)
            .then(
                if (onClick != null) {
                    // The clickable comes before the layout step in the chain, so its bounds are
                    // the enlarged touch area. The clip, background and border added later still
                    // draw at the button's own size, centered inside that area.
                    withMinTouchTarget(
                        modifier = Modifier.debouncedClickable(
                            interactionSource = interactionSource,
                            indication = null,
                            enabled = clickEnabled,
                            onClick = onClick
                        )
                    )
                } else {
                    Modifier
                }
            )
            .graphicsLayer {
                scaleX = pressScale
                scaleY = pressScale
            }
            .clip(shape)
            .then(
                if (enabled && colors.gradient != null) {
                    Modifier.background(Brush.linearGradient(colors.gradient))
                } else {
                    Modifier.background(containerColor)
                }
            )
            .then(
                if (borderColor != null) {
                    Modifier.border(1.dp, borderColor, shape)
                } else {
                    Modifier
                }
            )
            .defaultMinSize(minWidth = Dp.Unspecified, minHeight = minHeight)
            .padding(
                horizontal = horizontalPadding,
                vertical = verticalPadding
            ),
        contentAlignment = Alignment.Center
    ) {
        // The gap between icon, label and trailing icon reuses the small vertical spacing token.
        Row(
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.verticalSmall),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spinner replaces the leading icon, and iconRes takes precedence over
            // leadingIcon.
            when {
                // Loading takes priority over both icon sources, so the spinner occupies the
                // leading slot at the same size as an icon.
                loading -> CircularProgressIndicator(
                    modifier = Modifier.size(iconSize),
                    color = contentColor,
                    strokeWidth = 2.dp
                )
                iconRes != null -> Icon(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = contentColor
                )
                leadingIcon != null -> Icon(
                    painter = leadingIcon,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = contentColor
                )
            }
            Text(
                text = text,
                color = contentColor,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = labelTextStyle
            )
            // The trailing icon is hidden while loading, so only the spinner and label remain.
            if (trailingIconRes != null && !loading) {
                Icon(
                    painter = painterResource(trailingIconRes),
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = contentColor
                )
            }
        }
    }
}

// Grows the measured size to at least MinTouchSize (capped by the constraints) and centers the content in it.
private fun withMinTouchTarget(modifier: Modifier): Modifier = modifier.layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Converted with the current density, so 48dp is 144px at a density of 3.
    val minTouchPx = MinTouchSize.roundToPx()
    // The minimum is applied before the cap, so a tight parent maximum wins. Example: a 32dp-tall
    // Small button with a 100dp max height becomes 48dp tall; with a 40dp max it becomes 40dp.
    val width = placeable.width.coerceAtLeast(minTouchPx).coerceAtMost(constraints.maxWidth)
    val height = placeable.height.coerceAtLeast(minTouchPx).coerceAtMost(constraints.maxHeight)
    layout(width, height) {
        // Integer division centers the content; an odd leftover puts the extra pixel after it.
        // Example: 144px area, 96px content gives offset 24px.
        val x = (width - placeable.width) / 2
        val y = (height - placeable.height) / 2
        placeable.place(x, y)
    }
}

/**
 * Used as the minimum visual height through defaultMinSize; padding and content can make the
 * button taller.
 */
private val SmallHeight: Dp = 32.dp
private val LargeHeight: Dp = 48.dp
/**
 * Applies only to the touch area, so a Small button stays 32dp tall on screen while accepting taps
 * across 48dp.
 */
private val MinTouchSize: Dp = 48.dp
