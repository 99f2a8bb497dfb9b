package com.obnetor.xfdm.core.ui.navigation

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import app.liquid.LayerBackdrop
import liquid.applyLiquidGlassEffect
import liquid.liquidGlassContainerColor
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

@Composable
fun XfdmBottomNavigation(
    activeTab: XfdmTab,
    onTabSelected: (XfdmTab) -> Unit,
    modifier: Modifier = Modifier,
    profileAvatarUrl: String? = null,
    containerBackdrop: LayerBackdrop? = null,
) {
    val surfaceColor = MaterialTheme.colorScheme.surface
    val isDark = AppTheme.isDark()
    val barContainerColor =
        if (containerBackdrop != null) liquidGlassContainerColor(isDark, surfaceColor) else surfaceColor
    val containerModifier =
        modifier.fillMaxWidth().then(
            if (containerBackdrop != null) {
                Modifier.applyLiquidGlassEffect(containerBackdrop, barContainerColor, isDark)
            } else {
                Modifier
            }
        )

    Surface(
        modifier = containerModifier,
        shape = CircleShape,
        color = if (containerBackdrop != null) Color.Transparent else surfaceColor,
        shadowElevation = if (containerBackdrop != null) 0.dp else 10.dp,
        border = BorderStroke(
            width = 0.8.dp,
            color = AppTheme.colors().outline(),
        ),
    ) {
        Box(
            modifier =
                Modifier
                    .padding(SpacingTokens.small(), SpacingTokens.small()),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One item per enum entry, each with weight 1, so all tabs get equal width in
                // entry order.
                XfdmTab.entries.forEach { tab ->
                    XfdmBottomNavItem(
                        tab = tab,
                        selected = tab == activeTab,
                        label = profileAvatarUrl,
                        onClick = { onTabSelected(tab) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun XfdmBottomNavItem(
    tab: XfdmTab,
    selected: Boolean,
    label: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val foreground =
        if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            AppTheme.colors().inactiveContent()
        }
    val foregroundColor by animateColorAsState(
        targetValue = foreground,
        animationSpec = tween(durationMillis = 220, easing = MotionTokens.standardEasing()),
        label = "bottom-nav-item-foreground",
    )
    val source = remember { MutableInteractionSource() }
    // The same interaction source feeds the debounced click, so a press shrinks the item to 90%
    // over 110 ms; with the indication set to null, this scale is the only press feedback.
    val pressScale by animateFloatAsState(
        targetValue = if (source.collectIsPressedAsState().value) 0.90f else 1f,
        animationSpec = tween(durationMillis = 110, easing = MotionTokens.pressEasing()),
        label = "bottom-nav-item-press",
    )
    val iconScale = remember { Animatable(1f) }
    val iconLift = remember { Animatable(0f) }
    // Replays a short bounce and lift on the icon each time the tab becomes selected.
    LaunchedEffect(selected) {
        if (selected) {
            // Resetting first makes a fresh selection start the bounce from rest, even if the icon
            // was left mid-animation.
            iconScale.snapTo(1f)
            iconLift.snapTo(0f)
            // Both keyframe tracks run in parallel, and the effect finishes only when the longer
            // one (420 ms) does.
            coroutineScope {
                launch {
                    iconScale.animateTo(
                        targetValue = 1f,
                        animationSpec =
                            keyframes {
                                durationMillis = 420
                                // Start and target are both 1, so only the keyframes move the
                                // icon: it grows to 1.15 by 140 ms, dips to 0.97 at 270 ms and
                                // settles at 1 at 420 ms.
                                1f at 0
                                1.15f at 140 using MotionTokens.emphasizedEasing()
                                0.97f at 270 using MotionTokens.emphasizedEasing()
                                1f at 420 using MotionTokens.emphasizedEasing()
                            },
                    )
                }
                launch {
                    iconLift.animateTo(
                        targetValue = 0f,
                        animationSpec =
                            keyframes {
                                durationMillis = 420
                                0f at 0
                                -2f at 140 using MotionTokens.emphasizedEasing()
                                0f at 420 using MotionTokens.emphasizedEasing()
                            },
                    )
                }
            }
        }
    }

    Column(
        modifier =
            modifier
                .sizeIn(minHeight = 44.dp)
                .clip(CircleShape)
                .debouncedClickable(
                    interactionSource = source,
                    indication = null,
                    debounceMillis = 200L,
                    onClick = onClick,
                )
                .graphicsLayer {
                    scaleX = pressScale
                    scaleY = pressScale
                }
                .padding(SpacingTokens.small(), SpacingTokens.small()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val iconModifier =
            Modifier.graphicsLayer {
                scaleX = iconScale.value
                scaleY = iconScale.value
                // The lift is kept in dp and converted to pixels at draw time, so it stays the
                // same visual distance on any screen density.
                translationY = iconLift.value.dp.toPx()
            }
        // The avatar replaces the icon only on the Profile tab and only when the URL has
        // non-whitespace text; otherwise the tab's drawable is shown.
        if (tab == XfdmTab.Profile && !label.isNullOrBlank()) {
            XfdmProfileNavigationAvatar(
                label,
                foregroundColor,
                iconModifier,
            )
        } else {
            Icon(
                painter = painterResource(tab.icon),
                contentDescription = tab.label,
                modifier = iconModifier.sizeIn(minWidth = 22.dp, minHeight = 22.dp),
                tint = foregroundColor,
            )
        }
        Text(
            text = tab.label,
            modifier = Modifier.graphicsLayer {
                // The 6% enlargement is applied at draw time and does not change the text's
                // measured width.
                val labelScale = if (selected) 1.06f else 1f
                scaleX = labelScale
                scaleY = labelScale
            },
            style = MaterialTheme.typography.labelSmall,
            color = foregroundColor,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
