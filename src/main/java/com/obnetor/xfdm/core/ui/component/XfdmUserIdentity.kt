/*
 * Compose components that show a user's identity: a circular avatar, a name row with an optional
 * badge, and a tappable badge that opens a tooltip popup. XfdmUserNameWithBadge passes the badge
 * through filterActive at a given instant, then hands any result to XfdmUserBadge. XfdmUserBadge
 * keeps two pieces of state: popup visibility, keyed by badge id, and icon-load failure, keyed by
 * icon URL. A tap sets the popup visible and then calls the caller's callback. The popup is placed
 * by BadgeTooltipPositionProvider and shows BadgeTooltipBubble, which animates itself in each time
 * it enters composition.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter

import icons.AppIcons

import app.badge.model.filterActive
import app.badge.model.UserBadgeDisplay

import com.obnetor.xfdm.core.ui.component.XfdmDimens

import theme.AppShapes2
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

import java.time.Instant

@Composable
/** Shows the user's name followed by the badge while it is active. */
fun XfdmUserNameWithBadge(
    name: String,
    badge: UserBadgeDisplay?,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodySmall,
    color: Color = AppTheme.colors.text2,
    fontWeight: FontWeight = FontWeight.SemiBold,
    badgeSize: Dp = XfdmDimens.size24,
    now: Instant = Instant.now(),
    onBadgeClick: (() -> Unit)? = null,
) {
    // The default now is Instant.now(), which is evaluated again on every call, so the active
    // check only re-runs when this recomposes. A null result leaves out the badge slot entirely,
    // with no empty space after the name.
    val activeBadge = filterActive(badge, now)

    Row(
        modifier = modifier.testTag("xfdm-user-name-with-badge"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(XfdmDimens.sliderSize),
    ) {
        // weight(1f, fill = false) lets a long name shrink and ellipsize so the badge keeps its
        // room, while a short name is not stretched to fill the row.
        Text(
            text = name,
            modifier = Modifier.weight(1f, fill = false),
            color = color,
            fontWeight = fontWeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = style,
        )
        if (activeBadge != null) {
            // When onBadgeClick is null, a tap still opens the tooltip; the callback only adds
            // behaviour.
            XfdmUserBadge(activeBadge, size = badgeSize, onClick = onBadgeClick)
        }
    }
}

@Composable
fun XfdmUserAvatar(
    url: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    ring: Boolean = false,
    contentDescription: String = "头像",
) {
    val colors = AppTheme.colors
    // The gradient fills the circle when the URL is null or blank, and sits behind the image while
    // it loads. The ring border is drawn after the clip, inside the circle's edge.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(colors.avatarGradient))
            .then(if (ring) Modifier.border(2.dp, MaterialTheme.colorScheme.surface, CircleShape) else Modifier)
            .testTag("xfdm-user-avatar"),
        contentAlignment = Alignment.TopStart,
    ) {
        if (!url.isNullOrBlank()) {
            AsyncImage(
                model = url,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
fun XfdmUserBadge(
    badge: UserBadgeDisplay,
    modifier: Modifier = Modifier,
    size: Dp = XfdmDimens.size24,
    onClick: (() -> Unit)? = null,
) {
    // Popup visibility resets to hidden whenever a different badge id is shown.
    var showPopup by remember(badge.id) { mutableStateOf(false) }
    // A null or blank icon URL starts in the error state, so the placeholder shows without any
    // load attempt. A new URL resets this flag.
    var hasIconError by remember(badge.iconUrl) { mutableStateOf(badge.iconUrl.isNullOrBlank()) }
    val description = "徽章：${badge.name}"
    val density = LocalDensity.current
    // The gap and margin are converted to pixels once per density and rounded, so the provider
    // works only in whole pixels.
    val popupPositionProvider = remember(density) {
        BadgeTooltipPositionProvider(
            gap = with(density) { XfdmDimens.tooltipAnchorGap.roundToPx() },
            margin = with(density) { SpacingTokens.tooltipPaddingV.roundToPx() },
        )
    }

    Box(
        modifier = modifier
            .size(maxOf(XfdmDimens.badgeTouchSize, size))
            .clip(CircleShape)
            .clickable {
                // The popup is shown before the caller's callback runs, so the tooltip opens
                // whatever the callback does.
                showPopup = true
                onClick?.invoke()
            }
            .testTag("xfdm-user-badge")
            .semantics {
                contentDescription = description
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier.size(size),
            contentAlignment = Alignment.Center,
        ) {
            if (hasIconError) {
                Icon(
                    painter = painterResource(AppIcons.badgePlaceholder()),
                    contentDescription = null,
                    modifier = Modifier.size(size),
                    tint = AppTheme.colors.text3,
                )
            } else {
                // Once onState reports Error, the flag flips and this image leaves composition.
                // The placeholder then stays until iconUrl changes and the remembered flag is
                // re-created.
                AsyncImage(
                    model = badge.iconUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    onState = { state ->
                        hasIconError = state is AsyncImagePainter.State.Error
                    },
                    contentScale = ContentScale.Fit,
                )
            }
        }

        if (showPopup) {
            // Focusable is set so that back press and outside taps reach onDismissRequest. With
            // clipping disabled, keeping the bubble on screen depends only on the provider and its
            // margin.
            Popup(
                popupPositionProvider = popupPositionProvider,
                onDismissRequest = { showPopup = false },
                properties = PopupProperties(
                    focusable = true,
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                    clippingEnabled = false,
                ),
            ) {
                BadgeTooltipBubble(
                    name = badge.name,
                    description = badge.description,
                )
            }
        }
    }
}

@Composable
private fun BadgeTooltipBubble(
    name: String,
    description: String,
) {
    val colors = AppTheme.colors
    val isDarkTheme = AppTheme.isDark
    // The Animatable is created at 0 each time the bubble enters composition. Because dismissing
    // removes the popup, every reopening replays the fade.
    val enterProgress = remember { Animatable(0f) }

    // The Unit key runs this once per entry and does not restart it on recomposition.
    LaunchedEffect(Unit) {
        enterProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = BadgeTooltipEnterFadeDurationMillis,
                easing = MotionTokens.easing,
            ),
        )
    }

    Surface(
        modifier = Modifier
            .widthIn(max = XfdmDimens.tooltipMaxWidth)
            .graphicsLayer {
                // Fades in while growing from 92% to full size.
                val progress = enterProgress.value
                alpha = progress
                // Scale rises linearly with progress: at 0 it is 0.92, at 0.5 it is 0.96, and at 1
                // it is 1.0. Alpha follows the same progress.
                val scale = progress * 0.08f + 0.92f
                scaleX = scale
                scaleY = scale
            }
            .testTag("xfdm-user-badge-popup"),
        shape = AppShapes2.tooltip,
        color = if (isDarkTheme) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface,
        shadowElevation = if (isDarkTheme) 0.dp else 3.dp,
        border = BorderStroke(1.dp, if (isDarkTheme) colors.strokeSub else colors.stroke),
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = SpacingTokens.tooltipPaddingH,
                vertical = SpacingTokens.tooltipPaddingV,
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = name,
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )
            // A blank description drops the second line and its top gap, leaving only the name. A
            // non-blank description is capped at four lines with an ellipsis.
            if (description.isNotBlank()) {
                Text(
                    text = description,
                    modifier = Modifier.padding(top = SpacingTokens.tooltipGap),
                    color = colors.text3,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * This is the length of the tween that drives both the fade and the scale in BadgeTooltipBubble.
 */
private const val BadgeTooltipEnterFadeDurationMillis = 150
