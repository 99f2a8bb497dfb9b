/*
 * Renders the detail page for one status incident from an IncidentDetailUiState and picks one of
 * three bodies: the incident's content, a loading spinner, or an error card. IncidentDetailScreen
 * owns the page header and that choice. IncidentDetailContent lays out the state pill, the title
 * and the recovery line, then the affected monitors with names looked up in the supplied monitor
 * list, then a timeline of updates with the newest first. Every relative time is computed against
 * the caller's nowEpochSeconds, so the caller decides when those texts change. Back, retry and
 * markdown link taps are passed up as callbacks, and describeRecovery builds the one-line recovery
 * summary.
 */
package com.obnetor.xfdm.feature.status

import app.status.MonitorStatus
import com.obnetor.xfdm.core.ui.component.XfdmPageHeader
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import icons.IconResources
import app.markdown.XfdmMarkdownText
import app.status.Incident

import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.core.ui.component.xfdmSettingsPageColor
import com.obnetor.xfdm.domain.model.status.MonitorHealth

import theme.AppTheme
import theme.SpacingTokens

/**
 * Stateless: all data and actions arrive as parameters. The header sits outside the when, so it
 * and its back action stay visible in every state.
 */
@Composable
internal fun IncidentDetailScreen(
    detail: IncidentDetailUiState,
    monitors: List<MonitorStatus>,
    nowEpochSeconds: Long,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier.Companion,
    onLinkClick: (String) -> Unit = {},
) {
    // Only the top safe-drawing inset is applied. The same horizontal screen padding is shared by
    // the header and whichever body follows.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(color = xfdmSettingsPageColor())
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
            .padding(horizontal = SpacingTokens.screenPadding)
            .testTag("incident-detail-screen"),
    ) {
        XfdmPageHeader(
            title = "事件详情",
            onBackClick = onBack,
        )

        val incident = detail.incident
        // Branch order matters. A present incident wins over isLoading, so a reload with an
        // incident already in the state keeps the content instead of swapping to the spinner. Only
        // when neither applies does the error card show, and a null error falls back to
        // UpstreamUnavailable, so the card always has a case to render.
        when {
            incident != null -> IncidentDetailContent(
                incident = incident,
                monitors = monitors,
                nowEpochSeconds = nowEpochSeconds,
                onLinkClick = onLinkClick,
            )

            detail.isLoading -> Box(
                modifier = Modifier.Companion
                    .fillMaxWidth()
                    .padding(top = SpacingTokens.loadingTop),
                contentAlignment = Alignment.Companion.Center,
            ) {
                // The spinner is centred horizontally and pushed down by loadingTop inside a
                // full-width box.
                XfdmLoadingAnimation(size = 40.dp)
            }

            else -> IncidentDetailErrorCard(
                error = detail.error ?: IncidentDetailError.UpstreamUnavailable,
                onBack = onBack,
                onRetry = onRetry,
            )
        }
    }
}

/**
 * The content column scrolls on its own while the parent's header stays fixed above it. The
 * affected and updates sections below are skipped entirely when their lists are empty.
 */
@Composable
private fun IncidentDetailContent(
    incident: Incident,
    monitors: List<MonitorStatus>,
    nowEpochSeconds: Long,
    onLinkClick: (String) -> Unit,
) {
    val colors = AppTheme.extendedColors
    // One colour comes from the incident's overall state and is used by the top pill. The timeline
    // derives its own colour per update from that update's state.
    val color = stateColor(incident.state, colors)

    Column(
        modifier = Modifier.Companion
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.rowSpacing),
            verticalAlignment = Alignment.Companion.CenterVertically,
        ) {
            // The pill pulses only while the incident is unresolved, so a resolved incident shows
            // a static pill.
            StatusPill(
                label = stateLabel(incident.state),
                color = color,
                pulsing = !incident.isResolved,
            )
            Text(
                text = "事件 #${incident.incidentId}",
                color = colors.text3,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        Text(
            text = incident.title,
            modifier = Modifier.Companion.padding(top = SpacingTokens.itemSpacing),
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )

        // describeRecovery, at the end of this file, picks the summary text from isResolved and
        // from which of the start and resolve timestamps exist.
        Text(
            text = incident.describeRecovery(nowEpochSeconds),
            modifier = Modifier.Companion.padding(top = SpacingTokens.bodyTop),
            color = colors.text2,
            style = MaterialTheme.typography.bodySmall,
        )

        if (incident.affected.isNotEmpty()) {
            SectionTitle(title = "受影响的服务")
            StatusCardSurface {
                Column {
                    incident.affected.forEachIndexed { index, affected ->
                        Row(
                            modifier = Modifier.Companion
                                .fillMaxWidth()
                                .padding(SpacingTokens.itemSpacing),
                            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.rowSpacing),
                            verticalAlignment = Alignment.Companion.CenterVertically,
                        ) {
                            // The displayed name comes from matching affected.monitorId against
                            // monitors through findMonitorName. weight(1f) gives the name all the
                            // free width and keeps the pill at the row's end.
                            Text(
                                text = monitors.findMonitorName(affected.monitorId),
                                modifier = Modifier.Companion.weight(1f),
                                color = colors.textPrimary,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // UNKNOWN health is drawn as a neutral pill. Every other health value
                            // gets its label and colour from healthLabel and healthColor.
                            StatusPill(
                                label = affected.health.healthLabel(),
                                color = affected.health.healthColor(colors),
                                neutral = affected.health == MonitorHealth.UNKNOWN,
                            )
                        }
                        // Divider between rows, not after the last one
                        if (index != incident.affected.lastIndex) {
                            // The 1dp line is inset by itemSpacing on both sides, matching the row
                            // padding so it does not run to the card edges.
                            Box(
                                modifier = Modifier.Companion
                                    .fillMaxWidth()
                                    .padding(horizontal = SpacingTokens.itemSpacing)
                                    .height(1.dp)
                                    .background(colors.strokeSub),
                            )
                        }
                    }
                }
            }
        }

        if (incident.updates.isNotEmpty()) {
            SectionTitle(title = "处理进展", subtitle = "最新在前")
            StatusCardSurface {
                Column(
                    modifier = Modifier.Companion.padding(SpacingTokens.screenPadding),
                ) {
                    // Newest update first
                    val updates = incident.updates.asReversed()
                    // asReversed returns a reversed view of the list rather than a copy. Index 0
                    // is therefore the newest update and lastIndex the oldest, and the rail and
                    // padding checks below use these reversed indexes.
                    updates.forEachIndexed { index, update ->
                        val updateColor = stateColor(update.state, colors)
                        // IntrinsicSize.Min bounds the row's height to its content. This lets the
                        // rail column's fillMaxHeight match the text column, so the connector's
                        // weight(1f) has a finite height to fill.
                        Row(
                            modifier = Modifier.Companion.height(IntrinsicSize.Min),
                            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
                            verticalAlignment = Alignment.Companion.Top,
                        ) {
                            // Timeline rail: dot plus connector line to the next entry
                            Column(
                                modifier = Modifier.Companion
                                    .width(12.dp)
                                    .fillMaxHeight(),
                                horizontalAlignment = Alignment.Companion.CenterHorizontally,
                            ) {
                                // Padding comes before size, so the 5dp sits above the 10dp
                                // circle. The tinted background at alpha 0.18 followed by
                                // padding(2dp) leaves a 6dp inner area. The inner Box fills it
                                // with a solid dot inside a 2dp halo.
                                Box(
                                    modifier = Modifier.Companion
                                        .padding(top = 5.dp)
                                        .size(10.dp)
                                        .clip(CircleShape)
                                        .background(updateColor.copy(alpha = 0.18f))
                                        .padding(2.dp),
                                ) {
                                    Box(
                                        modifier = Modifier.Companion
                                            .fillMaxSize()
                                            .clip(CircleShape)
                                            .background(updateColor),
                                    )
                                }
                                // The connector is dropped after the oldest entry, so the rail
                                // ends at that entry's dot.
                                if (index != updates.lastIndex) {
                                    // weight(1f) stretches the 2dp line over the rest of the
                                    // rail's height. That height includes the text column's bottom
                                    // padding, so the line reaches down to the next entry.
                                    Box(
                                        modifier = Modifier.Companion
                                            .padding(top = SpacingTokens.bodyTop)
                                            .width(2.dp)
                                            .weight(1f)
                                            .background(colors.stroke),
                                    )
                                }
                            }

                            // Every entry but the last gets screenPadding of bottom space, which
                            // separates the entries and is what the connector spans. The last
                            // entry gets 0, leaving the card's own padding to close the list.
                            Column(
                                modifier = Modifier.Companion
                                    .weight(1f)
                                    .padding(bottom = if (index == updates.lastIndex) 0.dp else SpacingTokens.screenPadding),
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.rowSpacing),
                                    verticalAlignment = Alignment.Companion.CenterVertically,
                                ) {
                                    Text(
                                        text = stateLabel(update.state),
                                        color = updateColor,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.titleSmall,
                                    )
                                    // Each update's time is formatted relative to the same
                                    // nowEpochSeconds as the recovery line, so all times on the
                                    // page agree.
                                    Text(
                                        text = formatUpdatedAt(
                                            update.atEpochSeconds,
                                            nowEpochSeconds,
                                        ),
                                        color = colors.text3,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                                // Update bodies are rendered as markdown. Link taps go to
                                // onLinkClick, whose default in IncidentDetailScreen does nothing.
                                XfdmMarkdownText(
                                    markdown = update.body,
                                    modifier = Modifier.Companion
                                        .fillMaxWidth()
                                        .padding(top = SpacingTokens.bodyTop)
                                        .testTag("incident-update-body"),
                                    color = colors.textSub,
                                    style = MaterialTheme.typography.bodyMedium,
                                    onLinkClick = onLinkClick,
                                )
                            }
                        }
                    }
                }
            }
        }

        // This footer is always shown, even when both sections are empty. It only states the
        // display time zone and does not convert any time itself.
        Text(
            text = "时间按 Asia/Shanghai (UTC+8) 显示",
            modifier = Modifier.Companion
                .fillMaxWidth()
                .padding(
                    top = SpacingTokens.sectionTop,
                    bottom = SpacingTokens.sectionBottom,
                ),
            color = colors.text3,
            textAlign = TextAlign.Companion.Center,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Shown in place of content whenever no incident is available and the screen is not loading.
 */
@Composable
private fun IncidentDetailErrorCard(
    error: IncidentDetailError,
    onBack: () -> Unit,
    onRetry: () -> Unit,
) {
    val colors = AppTheme.extendedColors
    // The when has no else branch, so it compiles only while these three cases cover every
    // IncidentDetailError. Each case sets its own icon, tint, title and caption.
    val (icon, tint, title, caption) = when (error) {
        IncidentDetailError.NotFound -> IncidentErrorSpec(
            icon = IconResources.notFound(),
            title = "事件不存在或已删除",
            caption = "返回状态页查看当前事件",
            tint = colors.danger,
        )

        IncidentDetailError.UpstreamUnavailable -> IncidentErrorSpec(
            icon = IconResources.upstream(),
            title = "详情暂时拉取不到",
            caption = "上游暂不可用，稍后重试",
            tint = colors.score,
        )

        IncidentDetailError.Network -> IncidentErrorSpec(
            icon = IconResources.network(),
            title = "无法连接网络",
            caption = "检查网络后重试",
            tint = colors.text3,
        )
    }

    StatusCardSurface(
        modifier = Modifier.Companion
            .padding(top = SpacingTokens.rowSpacing)
            .testTag("incident-detail-error"),
    ) {
        Column(modifier = Modifier.Companion.padding(SpacingTokens.screenPadding)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.rowSpacing),
                verticalAlignment = Alignment.Companion.Top,
            ) {
                // A null contentDescription leaves the icon decorative for accessibility, and the
                // title text carries the message. The 1dp top padding nudges the 18dp icon down
                // next to the first text line.
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.Companion
                        .padding(top = 1.dp)
                        .size(18.dp),
                    tint = tint,
                )
                Column(modifier = Modifier.Companion.weight(1f)) {
                    Text(
                        text = title,
                        color = colors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = caption,
                        modifier = Modifier.Companion.padding(top = SpacingTokens.textGap),
                        color = colors.text2,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // spacedBy with Alignment.End packs the actions against the right edge, sectionTop
            // apart.
            Row(
                modifier = Modifier.Companion
                    .fillMaxWidth()
                    .padding(top = SpacingTokens.itemSpacing),
                horizontalArrangement = Arrangement.spacedBy(
                    SpacingTokens.sectionTop,
                    Alignment.Companion.End,
                ),
                verticalAlignment = Alignment.Companion.Top,
            ) {
                // A missing incident cannot be fetched again, so no retry action
                if (error != IncidentDetailError.NotFound) {
                    // Retry hands onRetry to debouncedClickableNoIndication. What happens next is
                    // up to the caller.
                    Text(
                        text = "重试",
                        modifier = Modifier.Companion.debouncedClickableNoIndication(onClick = onRetry),
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // The back action appears in every error case, so for NotFound it is the only
                // action.
                Text(
                    text = "返回状态页",
                    modifier = Modifier.Companion.debouncedClickableNoIndication(onClick = onBack),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * With Bottom alignment the smaller subtitle sits low beside the title, and its textGap bottom
 * padding lifts it slightly. A null subtitle draws the title alone.
 */
@Composable
private fun SectionTitle(
    title: String,
    subtitle: String? = null,
) {
    val colors = AppTheme.extendedColors
    Row(
        modifier = Modifier.Companion.padding(
            top = SpacingTokens.sectionTop,
            bottom = SpacingTokens.itemSpacing,
        ),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.rowSpacing),
        verticalAlignment = Alignment.Companion.Bottom,
    ) {
        Text(
            text = title,
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        if (subtitle != null) {
            Text(
                text = subtitle,
                modifier = Modifier.Companion.padding(bottom = SpacingTokens.textGap),
                color = colors.text4,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Builds the recovery summary from isResolved and the two optional timestamps, tested in order.
 * Resolved with both times gives the resolve time and the duration. Resolved with either time
 * missing gives a plain recovered text. Unresolved without a start gives a fixed unknown-start
 * text. Otherwise it gives the start time and the elapsed time from formatRemaining, and
 * resolvedAt is ignored.
 */
internal fun Incident.describeRecovery(nowEpochSeconds: Long): String {
    val startedAt = startedAtEpochSeconds
    val resolvedAt = resolvedAtEpochSeconds
    return when {
        isResolved && resolvedAt != null && startedAt != null -> {
            // Duration is resolve minus start, clamped at zero. For example, start 400 and resolve
            // 1000 pass 600 to formatDuration, while a resolve time before the start passes 0
            // rather than a negative value.
            val duration = (resolvedAt - startedAt).coerceAtLeast(0)
            "已于 ${formatUpdatedAt(
                resolvedAt,
                nowEpochSeconds
            )} 恢复 · 持续 ${formatDuration(duration)}"
        }
        // Reached when the incident is resolved but a timestamp is missing, so no time or duration
        // is shown.
        isResolved -> "已恢复"
        // An unresolved incident with no start time cannot show elapsed time, so only the
        // unknown-start text is returned.
        startedAt == null -> "开始时间未知 · 未恢复"
        else -> "开始于 ${formatUpdatedAt(
            startedAt,
        nowEpochSeconds
        )} · 已持续 ${formatRemaining(
        startedAt,
        nowEpochSeconds
        )} · 未恢复"
    }
}
