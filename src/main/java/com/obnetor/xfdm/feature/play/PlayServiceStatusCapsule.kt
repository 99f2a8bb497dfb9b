/*
 * Renders a one-line clickable capsule that summarises service incidents and maintenance from a
 * PlayServiceStatusUiState. The tint comes from the most severe health among all monitors affected
 * by the incidents. The text joins the first incident's title with a note about the first
 * maintenance entry. A pulsing dot, the summary, a label and a details icon sit in one row, and
 * nothing is emitted when the state is empty or no summary is built.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.domain.model.status.MonitorHealth
import icons.AppIcons
import app.status.Incident
import app.status.Maintenance
import theme.AppTheme
import theme.ExtendedColors
import theme.MotionTokens
import theme.SpacingTokens
import app.timeformat.TimeFormatter
import java.time.Instant
import java.time.ZoneId

@Composable
fun PlayServiceStatusCapsule(
    state: PlayServiceStatusUiState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    nowSeconds: Long = Instant.now().epochSecond,
) {
    // An empty state returns before any layout is emitted.
    if (!state.hasItems()) return

    val colors = AppTheme.extendedColors()
    val tone = worstHealthColor(state.incidents, colors)
    // buildStatusSummary returns null only when both lists are empty, which hasItems has already
    // ruled out; the elvis return still guards the call.
    val summary = buildStatusSummary(state.incidents, state.maintenances, nowSeconds) ?: return
    val shape = CircleShape
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(shape)
            .background(tone.copy(alpha = 0.10f))
            .border(
                width = 0.7.dp,
                color = tone.copy(alpha = 0.36f),
                shape = shape,
            )
            .debouncedClickableNoIndication(onClick = onClick)
            .padding(horizontal = SpacingTokens.contentPadding())
            .testTag("play-service-status-capsule"),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 8 dp dot takes its fading opacity from rememberCapsulePulseAlpha and is filled with
        // the full-strength tone.
        Box(
            modifier = Modifier
                .alpha(rememberCapsulePulseAlpha())
                .size(8.dp)
                .clip(CircleShape)
                .background(tone),
        )
        // The weight lets the summary take all space left by the fixed-size dot, label and icon,
        // and it ellipsises on overflow.
        Text(
            text = summary,
            modifier = Modifier.weight(1f),
            color = colors.textSub,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = "查看",
            color = tone,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Icon(
            painter = painterResource(AppIcons.detailsIcon()),
            contentDescription = null,
            tint = tone,
            modifier = Modifier.size(14.dp),
        )
    }
}

/**
 * Only the first element of each list is used. For example, incident "A" plus an upcoming
 * maintenance gives "A · <start time> 有维护", while an ongoing maintenance gives the fixed ongoing
 * text without a time.
 */
fun buildStatusSummary(
    incidents: List<Incident>,
    maintenances: List<Maintenance>,
    nowSeconds: Long,
): String? {
    val parts = buildList {
        incidents.firstOrNull()?.let { add(it.title) }
        maintenances.firstOrNull()?.let { maintenance ->
            add(
                if (maintenance.isOngoing) {
                    "维护进行中"
                } else {
                    "${formatStatusTime(maintenance.startsAtEpochSeconds)} 有维护"
                },
            )
        }
    }
    // Returns null rather than an empty string when neither list adds a part.
    return parts.takeIf { it.isNotEmpty() }?.joinToString(separator = " · ")
}

fun worstHealthColor(
    incidents: List<Incident>,
    extended: ExtendedColors,
): Color {
    // For example, healths DEGRADED (3) and DOWN (4) give DOWN and the danger colour. MAINTENANCE,
    // UP, UNKNOWN, or no affected entries at all, where maxByOrNull yields null, fall to
    // official1.
    return when (incidents.flatMap { it.affected }.map { it.health }.maxByOrNull { it.severity() }) {
        MonitorHealth.DOWN -> extended.danger
        MonitorHealth.DEGRADED -> extended.score
        else -> extended.official1
    }
}

/**
 * Higher numbers mean more severe; this ranking exists to pick the worst health.
 */
private fun MonitorHealth.severity(): Int = when (this) {
    MonitorHealth.DOWN -> 4
    MonitorHealth.DEGRADED -> 3
    MonitorHealth.MAINTENANCE -> 2
    MonitorHealth.UP -> 1
    MonitorHealth.UNKNOWN -> 0
}

/**
 * Maintenance start times are always formatted in this fixed zone rather than the device's zone.
 */
private val StatusZone = ZoneId.of("Asia/Shanghai")

private fun formatStatusTime(epochSeconds: Long): String {
    return TimeFormatter.formatDateTime(Instant.ofEpochSecond(epochSeconds), StatusZone)
}

/**
 * The remembered infinite transition keeps animating while the composable stays composed. Each 800
 * ms half-cycle moves from 1 to 0.4 and then reverses.
 */
@Composable
private fun rememberCapsulePulseAlpha(): Float {
    val transition = rememberInfiniteTransition(label = "play-status-pulse")
    return transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 800,
                easing = MotionTokens.defaultEasing(),
            ),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "play-status-pulse-alpha",
    ).value
}
