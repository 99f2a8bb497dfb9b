/*
 * Renders a home-screen card that summarises service incidents and maintenance windows, and draws
 * nothing when the state reports no issues. HomeServiceStatusCard picks an overall label and dot
 * colour through resolveStatusLabelAndColor, then renders up to three incident rows and up to
 * three maintenance rows through HomeServiceStatusRow. An incident's colour comes from the worst
 * health among its affected services, ranked by the private severity extension, and the same
 * ranking drives the card-level choice. All times are formatted in StatusZone, and "now" can be
 * injected so relative incident times are deterministic.
 */
package com.obnetor.xfdm.feature.home.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.timeformat.TimeFormatter
import app.status.Incident
import app.status.Maintenance
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.domain.model.status.MaintenanceStatus
import com.obnetor.xfdm.domain.model.status.MonitorHealth
import com.obnetor.xfdm.feature.home.HomeServiceStatusUiState
import icons.AppIcons
import theme.AppTheme
import theme.ExtendedColors
import theme.MotionTokens
import theme.SpacingTokens
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * Every timestamp on the card is formatted in this fixed zone rather than the device default, so
 * the same epoch second renders the same text on any device.
 */
private val StatusZone: ZoneId = ZoneId.of("Asia/Shanghai")

/**
 * nowEpochSeconds defaults to the clock reading taken on each recomposition; passing a fixed value
 * makes the relative incident times stable for previews and tests.
 */
@Composable
fun HomeServiceStatusCard(
    state: HomeServiceStatusUiState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    nowEpochSeconds: Long = Instant.now().epochSecond,
) {
    // Returning before any composable is emitted leaves no empty surface or spacing behind; the
    // decision rests only on hasAnyIssues, not on the lists read below.
    if (!state.hasAnyIssues) return

    val colors = AppTheme.extendedColors
    val shapes = MaterialTheme.shapes
    // Only the row lists are capped at three; resolveStatusLabelAndColor still reads the full
    // state, so a DOWN incident in fourth place still gives the dot the danger colour.
    val incidents = state.incidents.take(3)
    val maintenances = state.maintenances.take(3)
    val (label, color) = resolveStatusLabelAndColor(state, colors)

    // The whole surface is one debounced click target with no indication ripple, and the test tag
    // lets UI tests find it.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .debouncedClickableNoIndication(onClick = onClick)
            .testTag("home-service-status-card"),
        shape = shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.7.dp, colors.stroke),
    ) {
        Column(verticalArrangement = Arrangement.Top) {
            // 标题行
            Row(
                modifier = Modifier.padding(
                    start = SpacingTokens.contentPadding,
                    end = SpacingTokens.contentPadding,
                    top = SpacingTokens.contentPadding,
                    bottom = SpacingTokens.itemSpacing,
                ),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An 8 dp dot in the resolved status colour whose alpha pulses between 1 and 0.4
                // through rememberStatusPulseAlpha.
                Box(
                    modifier = Modifier
                        .alpha(rememberStatusPulseAlpha())
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(color),
                )
                Text(
                    text = label,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
                // The weighted spacer takes all free width, pushing the trailing text and chevron
                // to the row's end.
                Spacer(Modifier.weight(1f))
                Text(
                    text = "",
                    color = colors.text3,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Icon(
                    painter = painterResource(AppIcons.chevronRight),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.text3,
                )
            }

            // 分隔线
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = SpacingTokens.contentPadding)
                    .height(1.dp)
                    .background(colors.strokeSub),
            )

            // Incident 行
            incidents.forEachIndexed { index, incident ->
                val isLast = maintenances.isEmpty() && index == incidents.lastIndex
                // isLast is true only for the final incident when no maintenance rows follow; for
                // example, with two incidents and no maintenances, only index 1 gets the larger
                // bottom padding. Otherwise the last maintenance row takes it.
                HomeServiceStatusRow(
                    iconRes = AppIcons.incident,
                    color = healthColor(incident.worstHealth, colors),
                    title = incident.title,
                    detail = incidentDetail(incident, state.monitorNames),
                    time = incident.startedAtEpochSeconds?.let {
                        // When startedAtEpochSeconds is null, time becomes null and the row shows
                        // no time text. Otherwise the text is relative to nowEpochSeconds, not to
                        // the wall clock.
                        TimeFormatter.formatRelative(
                            Instant.ofEpochSecond(it),
                            Instant.ofEpochSecond(nowEpochSeconds),
                            StatusZone,
                        ) + ""
                    },
                    isLast = isLast,
                )
            }

            // Maintenance 行
            maintenances.forEachIndexed { index, maintenance ->
                HomeServiceStatusRow(
                    iconRes = AppIcons.maintenance,
                    color = colors.official1,
                    title = maintenance.title,
                    detail = maintenanceDetail(maintenance),
                    time = TimeFormatter.formatDateTime(
                        Instant.ofEpochSecond(maintenance.startsAtEpochSeconds),
                        StatusZone,
                    ),
                    isLast = index == maintenances.lastIndex,
                )
            }
        }
    }
}

/**
 * Lays out one row: a tinted icon, a title and a detail line (each one line, ellipsized), and an
 * optional trailing time. isLast switches the bottom padding from itemSpacing to contentPadding,
 * so the final row's bottom inset matches the header's top inset.
 */
@Composable
private fun HomeServiceStatusRow(
    iconRes: Int,
    color: Color,
    title: String,
    detail: String,
    time: String?,
    isLast: Boolean,
) {
    val colors = AppTheme.extendedColors
    Row(
        modifier = Modifier.padding(
            start = SpacingTokens.contentPadding,
            end = SpacingTokens.contentPadding,
            top = SpacingTokens.itemSpacing,
            bottom = if (isLast) SpacingTokens.contentPadding else SpacingTokens.itemSpacing,
        ),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 1.dp)
                .size(18.dp),
            tint = color,
        )
        // Weight 1 gives the text column whatever width the icon and time leave, so long titles
        // ellipsize instead of pushing the time off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.textSpacing),
        ) {
            Text(
                text = title,
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = detail,
                color = colors.text2,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // With a null time, no Text is emitted and the column extends to the row's end padding.
        if (time != null) {
            Text(
                text = time,
                color = colors.text3,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * The first matching branch wins. Incidents are ranked by the severity of their worstHealth: if
 * the worst is DOWN, the result uses danger; if DEGRADED, it uses score. Example: worstHealth
 * values DEGRADED and DOWN give max DOWN, so danger. Incidents whose worst is UP, MAINTENANCE or
 * UNKNOWN fall to the third branch.
 */
private fun resolveStatusLabelAndColor(
    state: HomeServiceStatusUiState,
    colors: ExtendedColors,
) = when {
    // With no incidents, maxByOrNull yields null, which matches neither DOWN nor DEGRADED, so
    // control reaches the maintenance branches.
    state.incidents.map { it.worstHealth }.maxByOrNull { it.severity } == MonitorHealth.DOWN ->
        ""  to colors.danger
    state.incidents.map { it.worstHealth }.maxByOrNull { it.severity } == MonitorHealth.DEGRADED ->
        ""  to colors.score
    state.incidents.isNotEmpty() ->
        ""  to colors.official1
    state.maintenances.any { it.isOngoing } ->
        ""  to colors.official1
    else ->
        ""  to colors.official1
}

/**
 * The when has no else branch, so adding a MonitorHealth value stops compilation until it is
 * mapped here.
 */
private fun healthColor(health: MonitorHealth, colors: ExtendedColors): Color = when (health) {
    MonitorHealth.DOWN -> colors.danger
    MonitorHealth.DEGRADED -> colors.score
    MonitorHealth.MAINTENANCE -> colors.official1
    MonitorHealth.UP -> colors.success
    MonitorHealth.UNKNOWN -> colors.text3
}

/** 状态圆点呼吸动效 */
@Composable
private fun rememberStatusPulseAlpha(): Float {
    // The transition runs for as long as the dot stays composed. Each 800 ms tween reverses, so
    // one full fade from 1 to 0.4 and back takes 1.6 s.
    val transition = rememberInfiniteTransition("home-status-pulse")
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = MotionTokens.standardEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "home-status-pulse-alpha",
    )
    return alpha
}

/** Higher value means a more severe health state. */
private val MonitorHealth.severity: Int
    get() = when (this) {
        // The order is DOWN > DEGRADED > MAINTENANCE > UP > UNKNOWN; both worstHealth and
        // resolveStatusLabelAndColor pick their maximum by this number.
        MonitorHealth.DOWN -> 4
        MonitorHealth.DEGRADED -> 3
        MonitorHealth.MAINTENANCE -> 2
        MonitorHealth.UP -> 1
        MonitorHealth.UNKNOWN -> 0
    }

/**
 * Upper-casing with Locale.ROOT makes the match case-insensitive and independent of the device
 * locale's casing rules, so "monitoring" and "Monitoring" hit the same branch; unknown states take
 * the else label.
 */
private fun incidentDetail(incident: Incident, serviceNames: Map<String, String>): String {
    val statusLabel = when (incident.state.uppercase(Locale.ROOT)) {
        "MONITORING" -> ""
        "IDENTIFIED" -> ""
        "INVESTIGATING" -> ""
        "RESOLVED" -> ""
        else -> ""
    }
    // An incident with no affected services yields only the status label, with no service name or
    // count.
    val firstService = incident.affected.firstOrNull() ?: return statusLabel
    // The first affected service is shown by its name from serviceNames, or by its raw monitorId
    // when no name exists. The count is appended only when more than one service is affected; for
    // example, three affected services show the first name plus 3.
    return statusLabel + "" + (serviceNames[firstService.monitorId] ?: firstService.monitorId) +
        (if (incident.affected.size > 1) "" + incident.affected.size + "" else "")
}

private fun maintenanceDetail(maintenance: Maintenance): String {
    // isOngoing is checked before status, so an ongoing maintenance gets the first phase even if
    // its status is SCHEDULED. Only a non-ongoing SCHEDULED one gets the second phase, and every
    // other case gets the third.
    val phase = if (maintenance.isOngoing) "" else if (maintenance.status == MaintenanceStatus.SCHEDULED) "" else ""
    // Both ends of the window are formatted as absolute date-times in StatusZone, in
    // start-then-end order.
    val range = TimeFormatter.formatDateTime(Instant.ofEpochSecond(maintenance.startsAtEpochSeconds), StatusZone) +
        "" + TimeFormatter.formatDateTime(Instant.ofEpochSecond(maintenance.endsAtEpochSeconds), StatusZone)
    return phase + "" + range
}

/** Most severe health among the incident's affected services, or UNKNOWN when there are none. */
private val Incident.worstHealth: MonitorHealth
    get() = affected.map { it.health }.maxByOrNull { it.severity } ?: MonitorHealth.UNKNOWN
