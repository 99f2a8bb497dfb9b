/*
 * Shows a transient offline notice as a pill that drops in from the top when a non-blank message
 * arrives, shrinks to an icon after three seconds and reopens on tap. Two state holders created in
 * XfdmOfflineNoticePill, the retained text and the expanded flag, are passed down to PillContent,
 * PillRow and PillText, which read them and, on tap, write the flag. The retained text keeps the
 * last non-blank message, so the pill still shows words while it animates out after the message
 * turns null.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import icons.AppIcons
import kotlinx.coroutines.delay
import theme.AppShapes2
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

@Composable
fun XfdmOfflineNoticePill(
    message: String?,
    modifier: Modifier = Modifier
) {
    // Starts as an empty string when message is null; afterwards it is only overwritten by
    // non-blank messages, so a blank message never wipes the text mid-exit.
    val retainedMessage = remember { mutableStateOf(message ?: "") }
    val expanded = remember { mutableStateOf(true) }
    // Blank counts as absent, so a message of only spaces hides the pill.
    val visible = !message.isNullOrBlank()

    // Keyed on message, so resending the same text does not re-expand a collapsed pill; a new
    // distinct text replaces the stored one and expands it again.
    LaunchedEffect(message) {
        if (!message.isNullOrBlank()) {
            retainedMessage.value = message
            expanded.value = true
        }
    }
    // Rekeyed on both values, so a tap that re-expands starts a fresh three-second timer. If the
    // message goes blank during the delay, the effect is cancelled and expanded stays true.
    LaunchedEffect(visible, expanded.value) {
        if (visible && expanded.value) {
            delay(3_000)
            expanded.value = false
        }
    }

    // Centered while expanded, moved to the end edge once collapsed.
    val offsetBias by animateFloatAsState(
        targetValue = if (expanded.value) 0f else 1f,
        animationSpec = tween(350, easing = MotionTokens.emphasized),
        label = "offlinePillBias"
    )

    // The Box fills the width so the bias alignment below can move the pill across the whole row
    // inside the pillEdge padding.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = SpacingTokens.pillEdge, vertical = 0.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The animated bias runs from 0 to 1, so halfway through it sits at 0.5, between centre
        // and end. Slide offsets of minus the full height make the pill enter and leave above its
        // own slot.
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier.align(BiasAlignment(offsetBias, 0f)),
            enter = fadeIn(tween(220, easing = MotionTokens.enter)) +
                slideInVertically(tween(220, easing = MotionTokens.enter)) { height -> -height },
            exit = fadeOut(tween(220, easing = MotionTokens.exit)) +
                slideOutVertically(tween(220, easing = MotionTokens.exit)) { height -> -height }
        ) {
            PillContent(expanded, retainedMessage)
        }
    }
}

@Composable
private fun PillContent(
    expanded: MutableState<Boolean>,
    retainedMessage: MutableState<String>
) {
    val shape = AppShapes2.pill
    Surface(
        modifier = Modifier
            .clip(shape)
            .clickable(enabled = !expanded.value) {
                expanded.value = true
            }
            .testTag("offline-notice-pill"),
        shape = shape,
        color = AppTheme.colors.mediaElevated,
        contentColor = AppTheme.colors.onMedia,
        shadowElevation = 4.dp
    ) {
        PillRow(expanded, retainedMessage)
    }
}

@Composable
private fun PillRow(
    expanded: MutableState<Boolean>,
    retainedMessage: MutableState<String>
) {
    Row(
        modifier = Modifier.padding(
            horizontal = SpacingTokens.pillInset,
            vertical = SpacingTokens.pillGap
        ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            painter = painterResource(AppIcons.offlineNotice),
            contentDescription = if (expanded.value) null else retainedMessage.value,
            modifier = Modifier.size(16.dp)
        )
        // Expanding from the start keeps the icon fixed while the text grows to its right. Exit
        // fades in 150 ms but shrinks over 350 ms, so the text is gone before the width finishes
        // closing.
        AnimatedVisibility(
            visible = expanded.value,
            enter = expandHorizontally(
                animationSpec = tween(350, easing = MotionTokens.emphasized),
                expandFrom = Alignment.Start
            ) + fadeIn(tween(220)),
            exit = shrinkHorizontally(
                animationSpec = tween(350, easing = MotionTokens.emphasized),
                shrinkTowards = Alignment.Start
            ) + fadeOut(tween(150))
        ) {
            PillText(retainedMessage)
        }
    }
}

@Composable
private fun PillText(retainedMessage: MutableState<String>) {
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // The gap sits inside the animated content, so it disappears with the text and the
        // collapsed pill holds only the icon.
        Spacer(Modifier.width(SpacingTokens.pillGap))
        Text(
            text = retainedMessage.value,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
