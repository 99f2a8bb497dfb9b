/*
 * Adds a shrink-on-press effect and click handling to any modifier. One remembered interaction
 * source per call site does two jobs: it supplies the pressed state that drives the scale
 * animation, and it feeds the clickable. This means press detection and clicks see the same
 * pointer events. Because indication is null, no ripple or other press highlight is drawn.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import theme.MotionTokens

/**
 * 按压微动效：指针按下时整体轻缩至 pressedScale（默认 0.93），松开复原。
 * 以 indication = null 的 clickable 承接点击。
 */
internal fun Modifier.xfdmPressable(
    enabled: Boolean = true,
    role: Role? = null,
    pressedScale: Float = 0.93f,
    onClick: () -> Unit
): Modifier = composed {
    // It is remembered so the same source survives recomposition. A new one each time would lose
    // an ongoing press.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // While disabled, the target stays at 1f, so the element never shrinks. Both shrinking and
    // restoring use the same 150 ms tween.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) pressedScale else 1f,
        animationSpec = tween(
            durationMillis = 150,
            easing = MotionTokens.standardEasing()
        ),
        label = "xfdmPressScale"
    )
    // Scaling happens in the graphics layer, so only drawing shrinks and the layout size stays the
    // same.
    this
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = null,
            role = role,
            onClick = onClick
        )
}
