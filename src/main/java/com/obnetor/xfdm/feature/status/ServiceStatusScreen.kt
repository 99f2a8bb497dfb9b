/*
 * Renders the service status page: a top-level screen chooses between an error state, a first-load
 * skeleton and a pull-to-refresh list, then layers an incident detail pane and a maintenance
 * detail sheet over it. Data flows one way, from ServiceStatusUiState through StatusContent into
 * buildStatusContent, which declares the overview, active incidents, maintenances, monitors and
 * two collapsible history sections as keyed LazyColumn items. User actions flow back up as
 * callbacks. ServiceStatusScreen keeps the maintenance selection itself, while incident detail is
 * driven by uiState.incidentDetail. A predictive back gesture fades the page while a detail is
 * open and then closes the innermost open layer first.
 */
package com.obnetor.xfdm.feature.status

import com.obnetor.xfdm.core.ui.component.XfdmPageHeader
import com.obnetor.xfdm.core.ui.component.XfdmErrorState
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import app.status.Incident
import app.status.Maintenance
import app.status.MonitorStatus
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation
import icons.AppIcons
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.text.style.TextOverflow
import com.obnetor.xfdm.domain.model.status.MonitorHealth
import app.status.AffectedService
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import theme.ExtendedColors
import app.status.HistoryCell
import androidx.compose.foundation.border
import androidx.compose.ui.draw.alpha
import theme.ChromeState
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.IconButton
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.graphicsLayer
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.XfdmOfflineNoticePill
import com.obnetor.xfdm.core.ui.component.XfdmPullToRefreshBox
import com.obnetor.xfdm.core.ui.component.xfdmSettingsPageColor
import kotlin.coroutines.cancellation.CancellationException
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

// Shows the incident detail while one is loaded into the UI state.
@Composable
fun AnimatedVisibilityScope.AnimatedStatusContent(
    uiState: ServiceStatusUiState,
    nowEpochSeconds: Long,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onLinkClick: (String) -> Unit,
) {
    val incidentDetail = uiState.incidentDetail
    if (incidentDetail != null) {
        // Monitors fall back to an empty list, so the detail still renders when the overall status
        // has not loaded yet; when incidentDetail is null this emits nothing.
        IncidentDetailScreen(
            detail = incidentDetail,
            monitors = uiState.status?.monitors.orEmpty(),
            nowEpochSeconds = nowEpochSeconds,
            onBack = onBack,
            onRetry = onRetry,
            onLinkClick = onLinkClick,
        )
    }
}

/**
 * Variant of the list body that records maintenance taps by writing them into a caller-owned
 * MutableState rather than calling a callback, so anything reading selectedMaintenanceState sees
 * the tapped maintenance.
 */
@Composable
fun BoxScope.StatusPullToRefreshContent(
    uiState: ServiceStatusUiState,
    nowEpochSeconds: Long,
    onOpenIncident: (Incident) -> Unit,
    selectedMaintenanceState: MutableState<Maintenance?>,
) {
    // The setter lambda is wrapped in remember with no keys, so the same lambda instance is handed
    // to StatusContent on every recomposition.
    StatusContent(
        uiState = uiState,
        nowEpochSeconds = nowEpochSeconds,
        onOpenIncident = onOpenIncident,
        onOpenMaintenance = remember { { maintenance: Maintenance -> selectedMaintenanceState.value = maintenance } },
    )
}

/**
 * Hosts the scrollable status list. The two history expansion flags are remembered here, so they
 * survive recomposition but reset to collapsed whenever StatusContent leaves the composition, for
 * example when the screen switches to its error or skeleton branch.
 */
@Composable
fun StatusContent(
    uiState: ServiceStatusUiState,
    nowEpochSeconds: Long,
    onOpenIncident: (Incident) -> Unit,
    onOpenMaintenance: (Maintenance) -> Unit,
) {
    // activeUpdates become the active incident section, allUpdates the maintenance section, and
    // the two history lists feed the incident history and maintenance history sections in that
    // order.
    val activeUpdates = uiState.activeUpdates
    val allUpdates = uiState.allUpdates
    val monitors = uiState.status?.monitors.orEmpty()
    val historyNotInUpdates = uiState.historyNotInUpdates
    val historyNotInUpdatesById = uiState.historyNotInUpdatesById
    // Despite their names, the first flag controls the incident history section and the second the
    // maintenance history section.
    val showActiveUpdatesExpanded = remember { mutableStateOf(false) }
    val showUpdatesExpanded = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("service-status-list"),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
    ) {
        // buildStatusContent is a plain function that takes the LazyListScope explicitly, so every
        // item it declares belongs to this LazyColumn.
        buildStatusContent(
            lazyColumn = this,
            uiState = uiState,
            incidents = activeUpdates,
            historyIncidents = historyNotInUpdates,
            maintenances = allUpdates,
            historyMaintenances = historyNotInUpdatesById,
            monitors = monitors,
            nowEpochSeconds = nowEpochSeconds,
            onIncidentSelected = onOpenIncident,
            onMaintenanceSelected = onOpenMaintenance,
            incidentHistoryExpanded = showActiveUpdatesExpanded,
            maintenanceHistoryExpanded = showUpdatesExpanded,
        )
    }
}

// Adds a titled history section; collapsed sections show only the first 10 entries.
fun <T> LazyListScope.collapsibleHistorySection(
    key: String,
    title: String,
    subtitle: String,
    entries: List<T>,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    itemKey: (T) -> Any,
    itemContent: @Composable (T) -> Unit,
) {
    // An empty list adds nothing at all, not even the header, so the section vanishes instead of
    // showing zero entries.
    if (entries.isEmpty()) return
    // With 23 entries collapsed, visibleCount is 10 and hiddenCount 13; expanded, visibleCount is
    // 23 and hiddenCount 0. Lists of 10 or fewer show every entry either way.
    val visibleCount = if (!expanded && entries.size > 10) 10 else entries.size
    val hiddenCount = entries.size - visibleCount
    // Header and toggle keys derive from key, so two sections in the same list need different key
    // strings; LazyColumn rejects duplicate keys at runtime.
    item(key = "$key-header") {
        // The subtitle counts all entries, not just the visible ones: 23 history incidents read "近
        // 15 天 · 23 项" even while collapsed.
        StatusSectionHeader(
            title,
            "$subtitle · ${entries.size} 项",
            Modifier
                .padding(top = SpacingTokens.sectionSpacing)
                .testTag("service-status-$key-header"),
        )
    }
    // Only the first visibleCount entries are emitted. itemKey must give each entry a distinct
    // key, and stable keys let LazyColumn keep scroll position and item state when the list
    // changes.
    items(count = visibleCount, key = { index -> itemKey(entries[index]) }) { index ->
        itemContent(entries[index])
    }
    // The toggle exists for any list longer than 10 whether expanded or not, so an expanded
    // section can be collapsed again; tapping it reports the negation of the current flag.
    if (entries.size > 10) {
        item(key = "$key-toggle") {
            HistorySectionExpandToggle(
                expanded,
                hiddenCount,
                { onExpandedChange(!expanded) },
                Modifier.testTag("service-status-$key-toggle"),
            )
        }
    }
}

/**
 * Shared card container: full width, large shape, surface color and a 0.7 dp stroke border. The
 * click modifier is attached only when onClick is non-null, so display-only cards take no taps.
 */
@Composable
fun StatusCardSurface(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val extendedColors = AppTheme.extendedColors
    val cardModifier = modifier.fillMaxWidth()
    Surface(
        modifier = if (onClick != null) cardModifier.debouncedClickableNoIndication(onClick = onClick) else cardModifier,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.7.dp, extendedColors.stroke),
    ) {
        content()
    }
}

/**
 * Produces an alpha that eases from 1 to 0.4 over 800 ms and back again, forever. Each call
 * creates its own infinite transition, so separate pulsing dots animate independently, and because
 * the value is read here, the calling composable recomposes as it changes.
 */
@Composable
fun rememberPulseAlpha(): Float {
    val transition = rememberInfiniteTransition(label = "status-pulse")
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 800, easing = MotionTokens.standardEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "status-pulse-alpha",
    )
    return alpha
}

/**
 * Maps a monitor id to its display name. The first monitor with a matching id wins, and an id with
 * no match is returned as-is, so affected-service pills still have a label.
 */
fun List<MonitorStatus>.findMonitorName(monitorId: String): String {
    return firstOrNull { it.id == monitorId }?.name ?: monitorId
}

/**
 * Branches are checked in order: resolved with a resolution time gives the recovery text;
 * otherwise a missing start time gives a fixed unknown-start text; otherwise start time plus
 * elapsed duration. A resolved incident lacking resolvedAtEpochSeconds therefore falls through to
 * the start-time branches.
 */
fun Incident.formatStatusText(nowEpochSeconds: Long): String {
    val startedAt = startedAtEpochSeconds
    return when {
        isResolved && resolvedAtEpochSeconds != null -> "已于 ${formatUpdatedAt(resolvedAtEpochSeconds!!, nowEpochSeconds)} 恢复"
        startedAt == null -> "开始时间未知"
        else -> "${formatUpdatedAt(startedAt, nowEpochSeconds)} 开始 · 已持续 ${formatRemaining(startedAt, nowEpochSeconds)}"
    }
}

fun Maintenance.formatIncidentRange(nowEpochSeconds: Long): String {
    // Length is end minus start clamped at zero: starts 1000 and ends 4600 pass 3600 to formatEta,
    // while an end earlier than the start passes 0 instead of a negative duration.
    return "${formatTimeRange(startsAtEpochSeconds, endsAtEpochSeconds)} · ${formatEta((endsAtEpochSeconds - startsAtEpochSeconds).coerceAtLeast(0L))}"
}


/**
 * Declares every list item in fixed order: overview, active incidents, maintenances, monitors,
 * incident history, maintenance history, an optional loading row and the footer. The key prefixes
 * incident-, maintenance-, history-incident- and history-maintenance- keep an id that appears in
 * both an active list and a history list from producing the same key.
 */
private fun buildStatusContent(
    lazyColumn: LazyListScope,
    uiState: ServiceStatusUiState,
    incidents: List<Incident>,
    historyIncidents: List<Incident>,
    maintenances: List<Maintenance>,
    historyMaintenances: List<Maintenance>,
    monitors: List<MonitorStatus>,
    nowEpochSeconds: Long,
    onIncidentSelected: (Incident) -> Unit,
    onMaintenanceSelected: (Maintenance) -> Unit,
    incidentHistoryExpanded: MutableState<Boolean>,
    maintenanceHistoryExpanded: MutableState<Boolean>,
) {
    // The overview item is always added, so the list shows at least the overview and footer even
    // when every section is empty.
    lazyColumn.item(key = "overview") {
        StatusOverview(uiState = uiState, nowEpochSeconds = nowEpochSeconds)
    }

    // A section with no entries contributes neither its header nor any items.
    if (incidents.isNotEmpty()) {
        lazyColumn.item(key = "incident-header") {
            IncidentHeader(incidents = incidents)
        }
        // Items are indexed and each key is rebuilt from the incident id, so reordering the list
        // keeps each card's identity.
        lazyColumn.items(
            incidents.size,
            key = { index -> incidentKey(incidents, index) },
        ) { index ->
            IncidentListItem(
                incidents = incidents,
                monitors = monitors,
                nowEpochSeconds = nowEpochSeconds,
                onIncidentSelected = onIncidentSelected,
                index = index,
            )
        }
    }

    // The subtitle counts every maintenance in this section, e.g. 4 entries read "4 项".
    if (maintenances.isNotEmpty()) {
        lazyColumn.item(key = "maintenance-header") {
            StatusSectionHeader(
                title = "维护计划",
                subtitle = "${maintenances.size} 项",
                modifier = Modifier.padding(top = SpacingTokens.sm()),
            )
        }
        lazyColumn.items(
            maintenances.size,
            key = { index -> "maintenance-${maintenances[index].eventId}" },
        ) { index ->
            MaintenanceItem(
                nowEpochSeconds = nowEpochSeconds,
                onMaintenanceSelected = onMaintenanceSelected,
                maintenance = maintenances[index],
            )
        }
    }

    // All monitors go into a single lazy item holding one card, so the card is composed as a whole
    // rather than row by row.
    if (monitors.isNotEmpty()) {
        lazyColumn.item(key = "monitor-header", content = StatusScreenSingletons.categoryHeaderLambda)
        lazyColumn.item(key = "monitors") {
            StatusContentItem(list = monitors)
        }
    }

    // The expansion flag is read when items are declared and written back through the
    // MutableState; writing it recomposes StatusContent, which declares the section again with the
    // new visible count.
    lazyColumn.collapsibleHistorySection(
        key = "history-incidents",
        title = "历史事件",
        subtitle = "近 15 天",
        entries = historyIncidents,
        expanded = incidentHistoryExpanded.value,
        onExpandedChange = { setFlagState(incidentHistoryExpanded, it) },
        itemKey = ::historyIncidentKey,
        itemContent = { incident ->
            IncidentItem(
                monitors = monitors,
                nowEpochSeconds = nowEpochSeconds,
                onIncidentSelected = onIncidentSelected,
                incident = incident,
            )
        },
    )

    // Same pattern for maintenance history; setHistoryExpanded and setFlagState both simply assign
    // the flag's value.
    lazyColumn.collapsibleHistorySection(
        key = "history-maintenances",
        title = "历史维护",
        subtitle = "近 15 天",
        entries = historyMaintenances,
        expanded = maintenanceHistoryExpanded.value,
        onExpandedChange = { maintenanceHistoryExpanded.setHistoryExpanded(it) },
        itemKey = ::maintenanceKey,
        itemContent = { maintenance ->
            MaintenanceItem(
                nowEpochSeconds = nowEpochSeconds,
                onMaintenanceSelected = onMaintenanceSelected,
                maintenance = maintenance,
            )
        },
    )

    // Loading row only while history is loading and nothing has arrived yet
    if (uiState.isHistoryLoading && historyIncidents.isEmpty() && historyMaintenances.isEmpty()) {
        lazyColumn.item(key = "history-loading", content = StatusScreenSingletons.loadingLambda)
    }

    // The footer is always the last item of the list.
    lazyColumn.item(key = "footer", content = StatusScreenSingletons.footerLambda)
}

/**
 * Falls back to the unknown banner when the state marks the status unknown or no status has
 * loaded; only in the other case is buildOverview run, so it always receives a non-null status.
 */
@Composable
private fun StatusOverview(
    uiState: ServiceStatusUiState,
    nowEpochSeconds: Long,
) {
    val status = uiState.status
    if (uiState.isStatusUnknown || status == null) {
        UnknownOverviewBanner()
    } else {
        val overview = buildOverview(status, nowEpochSeconds)
        StatusOverviewCard(overview = overview)
    }
}

@Composable
private fun IncidentHeader(incidents: List<Incident>) {
    // The subtitle counts all active incidents, e.g. three incidents read "3 项".
    StatusSectionHeader(
        title = "进行中事件",
        subtitle = "${incidents.size} 项",
        modifier = Modifier.padding(top = SpacingTokens.sm()),
    )
}

/**
 * Adapter for history rows: binds the card click to this specific incident.
 */
@Composable
private fun IncidentItem(
    monitors: List<MonitorStatus>,
    nowEpochSeconds: Long,
    onIncidentSelected: (Incident) -> Unit,
    incident: Incident,
) {
    IncidentCard(
        incident = incident,
        monitors = monitors,
        nowEpochSeconds = nowEpochSeconds,
        onClick = { onIncidentSelected(incident) },
    )
}

private fun MutableState<Boolean>.setHistoryExpanded(expanded: Boolean) {
    value = expanded
}

/**
 * Key for maintenance history rows; the history- prefix keeps it apart from the maintenance- keys
 * used by the active maintenance section.
 */
private fun maintenanceKey(maintenance: Maintenance): Any =
    "history-maintenance-${maintenance.eventId}"

/**
 * Used by both the active and the history maintenance sections, so both open the same selection
 * callback.
 */
@Composable
private fun MaintenanceItem(
    nowEpochSeconds: Long,
    onMaintenanceSelected: (Maintenance) -> Unit,
    maintenance: Maintenance,
) {
    MaintenanceCard(
        maintenance = maintenance,
        nowEpochSeconds = nowEpochSeconds,
        onClick = { onMaintenanceSelected(maintenance) },
    )
}

@Composable
internal fun HistoryLoadingRow(modifier: Modifier = Modifier) {
    // Full width with centered arrangement keeps the spinner and caption centered as a group.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XfdmLoadingAnimation(size = 28.dp)
        Text(
            text = "正在加载历史记录…",
            modifier = Modifier.padding(start = SpacingTokens.sm()),
            color = AppTheme.colors.text3,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * index must be within incidents; the incident- prefix separates active rows from
 * history-incident- rows.
 */
private fun incidentKey(
    incidents: List<Incident>,
    index: Int,
): Any = "incident-${incidents[index].incidentId}"

@Composable
private fun HistorySectionExpandToggle(
    expanded: Boolean,
    hiddenCount: Int,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = MaterialTheme.shapes.medium
    // clip comes before the click modifier so the tap area follows the medium shape, and padding
    // comes after it so the vertical padding is part of the tap area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .debouncedClickableNoIndication(onClick = onToggle)
            .padding(vertical = SpacingTokens.sm()),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Collapsed with 13 hidden entries the label reads "展开剩余 13 项"; expanded, it always reads
        // "收起" regardless of count.
        val label = if (expanded) {
            "收起"
        } else {
            "展开剩余 $hiddenCount 项"
        }
        Text(
            text = label,
            color = AppTheme.colors.text2,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
        Icon(
            painter = painterResource(
                if (expanded) AppIcons.collapseIcon() else AppIcons.expandIcon()
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(start = SpacingTokens.md())
                .size(16.dp),
            tint = AppTheme.colors.text2,
        )
    }
}

/**
 * Active-list adapter: the incident is looked up by index for display, and the click handler
 * indexes incidents again when it is tapped.
 */
@Composable
private fun IncidentListItem(
    incidents: List<Incident>,
    monitors: List<MonitorStatus>,
    nowEpochSeconds: Long,
    onIncidentSelected: (Incident) -> Unit,
    index: Int,
) {
    val incident = incidents[index]
    IncidentCard(
        incident = incident,
        monitors = monitors,
        nowEpochSeconds = nowEpochSeconds,
        onClick = { onIncidentSelected(incidents[index]) },
    )
}


/**
 * Clickable card for one incident. MonitorStatus names for affected services are looked up in monitors,
 * and nowEpochSeconds feeds the status text beside the state pill.
 */
@Composable
private fun IncidentCard(
    incident: Incident,
    monitors: List<MonitorStatus>,
    nowEpochSeconds: Long,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ext = AppTheme.colors
    // The state decides the pill color; the pill pulses only while the incident is unresolved.
    val severityColor = stateColor(incident.state, ext)
    StatusCardSurface(modifier = modifier.testTag("status-incident-card"), onClick = onClick) {
        Row(
            modifier = Modifier.padding(SpacingTokens.cardPadding),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    StatusPill(label = stateLabel(incident.state), color = severityColor, pulsing = !incident.isResolved)
                    Text(
                        text = incident.formatStatusText(nowEpochSeconds),
                        color = ext.textSub,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Titles are capped at two lines with an ellipsis so long titles do not stretch
                // the card.
                Text(
                    text = incident.title,
                    color = ext.text2,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The affected row is omitted entirely when no services are affected.
                if (incident.affected.isNotEmpty()) {
                    // Affected pills use neutral styling when the service health is UNKNOWN,
                    // otherwise the health color.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "影响",
                            color = ext.textSub,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // At most two affected services are shown; the rest are summarized by count.
                        incident.affected.take(2).forEach { affected ->
                            StatusPill(
                                label = "${monitors.findMonitorName(affected.monitorId)} · ${affected.health.healthLabel()}",
                                color = affected.health.healthColor(ext),
                                neutral = affected.health == MonitorHealth.UNKNOWN,
                            )
                        }
                        // The trailing text shows the total, not the remainder: with 5 affected
                        // services two pills appear followed by "等 5 项".
                        if (incident.affected.size > 2) {
                            Text(
                                text = "等 ${incident.affected.size} 项",
                                color = ext.textSub,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
            Icon(
                painter = painterResource(AppIcons.cardTrailingIcon),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = ext.textSub,
            )
        }
    }
}

/**
 * List card for every maintenance; its pill always reads "计划维护" in neutral styling, whatever the
 * maintenance's current progress.
 */
@Composable
private fun MaintenanceCard(
    maintenance: Maintenance,
    nowEpochSeconds: Long,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ext = AppTheme.colors
    StatusCardSurface(modifier = modifier.testTag("status-maintenance-card"), onClick = onClick) {
        Row(
            modifier = Modifier.padding(SpacingTokens.cardPadding),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // neutral = true makes StatusPill ignore the passed color and use text3 on
                    // surfaceVariant.
                    StatusPill(label = "计划维护", color = AppTheme.colors.text3, neutral = true)
                    Text(
                        text = maintenance.formatIncidentRange(nowEpochSeconds),
                        color = ext.textSub,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Text(
                    text = maintenance.title,
                    color = ext.text2,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(
                painter = painterResource(AppIcons.cardTrailingIcon),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = ext.textSub,
            )
        }
    }
}


// Content of the maintenance card: status pill, time range and title, with a trailing icon.
@Composable
fun MaintenanceCardContent(colors: ExtendedColors, maintenance: Maintenance, nowEpochSeconds: Long) {
    val spacing = SpacingTokens
    Row(
        modifier = Modifier.padding(spacing.cardPadding()),
        horizontalArrangement = Arrangement.spacedBy(spacing.rowGap()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing.rowGap()),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing.rowGap()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Completed maintenance takes the success color and anything else official1; the
                // dot pulses only while isOngoing.
                StatusPill(
                    maintenance.maintenanceStatusLabel(),
                    if (maintenance.isCompleted) colors.success else colors.official1,
                    pulsing = maintenance.isOngoing
                )
                Text(
                    text = maintenance.formatIncidentRange(nowEpochSeconds),
                    color = colors.text3,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Text(
                text = maintenance.title,
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.titleSmall
            )
        }
        Icon(
            painter = painterResource(AppIcons.statusIcon()),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.text3
        )
    }
}

/**
 * The LazyItemScope receiver means this can only be called inside a lazy item; it just places
 * MonitorListCard there.
 */
@Composable
fun LazyItemScope.StatusContentItem(list: List<MonitorStatus>) {
    MonitorListCard(list)
}

fun setFlagState(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

/**
 * Colors are resolved during composition, one per history cell in list order, and only that color
 * list is captured by the 20 dp tall Canvas draw lambda.
 */
@Composable
fun MonitorHistoryBar(list: List<HistoryCell>, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    val barColors = list.map { it.status.healthColor(colors) }
    Canvas(modifier.height(20.dp)) {
        drawHistoryBars(barColors, this)
    }
}

/**
 * The history-incident- prefix keeps these keys distinct from the incident- keys of the active
 * incident section.
 */
fun historyIncidentKey(incident: Incident): String = "history-incident-${incident.incidentId}"

// Draws one rounded bar per color, evenly spread over the canvas width with a fixed gap.
fun drawHistoryBars(colors: List<Color>, canvas: DrawScope) {
    // Returning early on an empty list avoids dividing by zero when computing barWidth.
    if (colors.isEmpty()) return
    val gapPx = with(canvas) { 2.dp.toPx() }
    val radiusPx = with(canvas) { 2.dp.toPx() }
    val cornerRadius = CornerRadius(radiusPx)
    // The gaps are subtracted first, then the rest is shared equally. Example: width 300 px, gap 4
    // px, 5 colors gives (300 − 4·4) / 5 = 56.8 px per bar; a single color takes the whole width.
    val barWidth = (canvas.size.width - gapPx * (colors.size - 1)) / colors.size
    // Bar i starts at i·(barWidth + gap), so with the numbers above the last bar starts at 243.2
    // and ends exactly at 300.
    colors.forEachIndexed { index, color ->
        canvas.drawRoundRect(
            color = color,
            topLeft = Offset(index * (barWidth + gapPx), 0f),
            size = Size(barWidth, canvas.size.height),
            cornerRadius = cornerRadius
        )
    }
}

/**
 * Legend row of five entries, each an 8 dp colored dot beside its label, centered as a group;
 * colors come from the theme in the order success, score, danger, official1, stroke.
 */
@Composable
fun StatusLegendRow(modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    val spacing = SpacingTokens
    val pairs = listOf(
        "" to colors.success,
        "" to colors.score,
        "" to colors.danger,
        "" to colors.official1,
        "" to colors.stroke
    )
    Row(
        modifier = modifier.wrapContentWidth(Alignment.CenterHorizontally),
        horizontalArrangement = Arrangement.spacedBy(spacing.legendGap(), Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        pairs.forEach { (label, color) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing.itemGap()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(color))
                Text(
                    text = label,
                    color = colors.text3,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}


// Card listing each monitor's name, status pill, history bar and time labels,
// with a divider under every row and the legend at the bottom.
@Composable
private fun MonitorListCard(list: List<MonitorStatus>, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    StatusCardSurface(modifier = modifier) {
        Column {
            // Every monitor becomes a column inside one plain Column, so all monitors compose
            // together rather than lazily.
            list.forEach { monitor ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(SpacingTokens.md)
                        .testTag("status-monitor-row"),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = monitor.name,
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.textPrimary,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // showDot gives each monitor pill a static dot; UNKNOWN health switches
                        // the pill to neutral styling.
                        StatusPill(
                            label = monitor.current.healthLabel(),
                            color = monitor.current.healthColor(colors),
                            showDot = true,
                            neutral = monitor.current == MonitorHealth.UNKNOWN,
                        )
                    }
                    MonitorHistoryBar(
                        list = monitor.history,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = SpacingTokens.sm),
                    )
                    Row(
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = SpacingTokens.xs),
                    ) {
                        // The edge labels are fixed text and do not change with how many cells
                        // monitor.history holds.
                        Text(
                            text = "7 天前",
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.text4,
                        )
                        Text(
                            text = "现在",
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.text4,
                        )
                    }
                }
                // A 1 dp divider, inset by md on both sides, follows every monitor row, the last
                // one included, before the legend.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = SpacingTokens.md)
                        .height(1.dp)
                        .background(colors.strokeSub),
                )
            }
            StatusLegendRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(SpacingTokens.md),
            )
        }
    }
}


@Composable
private fun StatusOverviewCard(overview: StatusOverview, modifier: Modifier = Modifier) {
  val colors = AppTheme.colors()
  // The tone color tints the card at three strengths: 10% for the background, 32% for the border
  // and 18% for the icon disc, with the icon itself at full strength.
  val toneColor = overview.tone.toneColor(colors)
  val shape = MaterialTheme.shapes.large
  Row(
    modifier =
      modifier
        .fillMaxWidth()
        .clip(shape)
        .background(toneColor.copy(alpha = 0.10f))
        .border(0.7.dp, toneColor.copy(alpha = 0.32f), shape)
        .padding(ChromeState.NotificationPlaceholders.cardPadding())
        .testTag("status-overview-card"),
    horizontalArrangement = Arrangement.spacedBy(ChromeState.NotificationPlaceholders.rowSpacing()),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      modifier = Modifier.size(44.dp).clip(CircleShape).background(toneColor.copy(alpha = 0.18f)),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        painter = painterResource(overview.icon),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = toneColor,
      )
    }
    Column(
      verticalArrangement =
        Arrangement.spacedBy(ChromeState.NotificationPlaceholders.verticalSpacing()),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = overview.title,
        color = colors.textPrimary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
      )
      Text(
        text = overview.caption,
        color = colors.text2,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}

@Composable
private fun RefreshHeaderButton(onClick: () -> Unit) {
  val colors = AppTheme.colors()
  Box(
    modifier =
      Modifier.size(40.dp)
        .clip(CircleShape)
        .background(MaterialTheme.colorScheme.surface)
        .border(1.dp, colors.stroke, CircleShape)
        .debouncedClickableNoIndication(onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    Icon(
      painter = painterResource(AppIcons.IconResources.refresh()),
      contentDescription = "刷新",
      modifier = Modifier.size(18.dp),
      tint = colors.textPrimary,
    )
  }
}

/**
 * Small rounded label used for states and health. neutral replaces color with text3 text on
 * surfaceVariant; otherwise the text uses color and the background color at 12% alpha.
 */
@Composable
internal fun StatusPill(
  label: String,
  color: Color,
  modifier: Modifier = Modifier,
  pulsing: Boolean = false,
  showDot: Boolean = pulsing,
  neutral: Boolean = false,
) {
  val colors = AppTheme.colors()
  val textColor = if (neutral) colors.text3 else color
  val background = if (neutral) MaterialTheme.colorScheme.surfaceVariant else color.copy(alpha = 0.12f)
  Row(
    modifier =
      modifier
        .clip(CircleShape)
        .background(background)
        .padding(
          horizontal = ChromeState.NotificationPlaceholders.pillHorizontalPadding(),
          vertical = ChromeState.NotificationPlaceholders.verticalSpacing(),
        ),
    horizontalArrangement = Arrangement.spacedBy(ChromeState.NotificationPlaceholders.pillSpacing()),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // showDot defaults to pulsing, and the test is pulsing || showDot, so a pulsing pill always
    // gets a dot. rememberPulseAlpha is composed only when pulsing, so its transition starts and
    // stops with that flag.
    if (pulsing || showDot) {
      val dotModifier = if (pulsing) Modifier.alpha(rememberPulseAlpha()) else Modifier
      Box(
        modifier = dotModifier.size(6.dp).clip(CircleShape).background(textColor)
      )
    }
    Text(
      text = label,
      color = textColor,
      fontWeight = FontWeight.Bold,
      maxLines = 1,
      style = MaterialTheme.typography.labelSmall,
    )
  }
}


/**
 * nowEpochSeconds defaults to currentEpochSeconds() evaluated on each call that omits it, and the
 * same value reaches every formatter, so all relative times on the page share one instant.
 */
@Composable
fun ServiceStatusScreen(
    state: ServiceStatusUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onIncidentClick: (Incident) -> Unit,
    onIncidentDetailBack: () -> Unit,
    onIncidentDetailRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onLinkClick: (String) -> Unit = {},
    errorDiagnostics: XfdmErrorDiagnostics? = null,
    nowEpochSeconds: Long = currentEpochSeconds(),
) {
    // selectedMaintenance decides whether the maintenance sheet is shown; clearing it is how the
    // sheet is dismissed.
    var selectedMaintenance by remember { mutableStateOf<Maintenance?>(null) }
    // Holds the last non-null selection for the detail sheet.
    var currentMaintenance by remember { mutableStateOf<Maintenance?>(null) }

    // Runs during composition: any non-null selection is copied, and a cleared selection leaves
    // the previous value, so MaintenanceDetailSheet still receives a maintenance after show turns
    // false.
    selectedMaintenance?.let { currentMaintenance = it }

    // A plain value for this composition, read by the back handler below when a gesture runs.
    val showIncidentDetail = state.incidentDetail != null
    var predictiveBackProgress by remember { mutableFloatStateOf(0f) }
    // Smooths raw gesture progress over 150 ms; it only drives the page alpha.
    val renderedPredictiveBackProgress by animateFloatAsState(
        targetValue = predictiveBackProgress,
        animationSpec = tween(durationMillis = 150, easing = MotionTokens.SoftExit),
        label = "service-status-predictive-back-progress",
    )

    // Enabled unconditionally, so this handler receives every back gesture on this screen,
    // including the one that finally calls onBack.
    PredictiveBackHandler(enabled = true) { progress ->
        try {
            // Progress tracks the gesture only while an incident detail or the maintenance sheet
            // is open; with neither open it stays 0, so the page does not fade while leaving. With
            // the sheet open and the gesture at 0.3, the alpha heads toward 0.7.
            progress.collect { event ->
                predictiveBackProgress = if (showIncidentDetail || selectedMaintenance != null) {
                    event.progress
                } else {
                    0f
                }
            }
            // Reached only after the progress flow completes, meaning the gesture was committed;
            // it closes the innermost layer first: incident detail, then the maintenance sheet,
            // then the screen itself.
            if (showIncidentDetail) {
                onIncidentDetailBack()
            } else if (selectedMaintenance != null) {
                selectedMaintenance = null
            } else {
                onBack()
            }
        } catch (e: CancellationException) {
            // Rethrowing keeps the coroutine cancelled and skips the back actions above, so an
            // aborted gesture changes nothing.
            throw e
        } finally {
            // Reset on every exit path so a committed or cancelled gesture leaves the page fully
            // opaque.
            predictiveBackProgress = 0f
        }
    }

    // Alpha is set inside the graphicsLayer lambda, so the animated progress is read in the layer
    // phase and does not recompose the page on each frame.
    Box(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer { alpha = 1f - renderedPredictiveBackProgress }
            .background(xfdmSettingsPageColor())
            .then(Modifier.testTag("service-status-screen")),
        contentAlignment = Alignment.TopStart,
    ) {
        // Only the top safe-drawing inset is applied; horizontal padding comes from the screen
        // padding token.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                .padding(horizontal = SpacingTokens.screenPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header refresh button calls the same onRefresh as pull-to-refresh.
            XfdmPageHeader(
                title = "服务状态",
                onBackClick = onBack,
                actions = {
                    IconButton(onClick = onRefresh) {
                        Icon(
                            imageVector = Icons.Rounded.Refresh,
                            contentDescription = null,
                        )
                    }
                },
            )
            // The error view replaces the list only when nothing at all has loaded; once status or
            // updates exist, errors leave the existing content on screen.
            if (state.errorMessage != null && state.status == null && state.updates == null) {
                // The title is dropped whenever diagnostics are given, since takeIf yields null in
                // that case.
                XfdmErrorState(
                    title = state.errorMessage.takeIf { errorDiagnostics == null },
                    message = "检查网络后重试",
                    modifier = Modifier
                        .fillMaxSize()
                        .then(Modifier.testTag("service-status-error")),
                    painter = painterResource(id = AppIcons.errorIcon()),
                    actionLabel = "重试",
                    onAction = onRetry,
                    diagnostics = errorDiagnostics,
                )
            } else if (state.isLoading && state.status == null && state.updates == null) {
                // The skeleton shows only on a first load with no status and no updates yet.
                StatusSkeleton()
            } else {
                // Any loaded data shows the list, and state.isRefreshing drives the pull indicator
                // during later refreshes.
                XfdmPullToRefreshBox(
                    refreshing = state.isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Tapping a maintenance stores it in selectedMaintenance, which opens the
                    // sheet below.
                    StatusContent(
                        uiState = state,
                        nowEpochSeconds = nowEpochSeconds,
                        onOpenIncident = onIncidentClick,
                        onOpenMaintenance = { maintenance -> selectedMaintenance = maintenance },
                    )
                }
            }
        }
        // No message is passed unless state.isStale. The pill sits below the page header: top
        // inset, then header height plus screen padding plus a small gap.
        XfdmOfflineNoticePill(
            message = "缓存数据 · 显示 5 分钟内的快照".takeIf { state.isStale },
            modifier = Modifier
                .align(Alignment.TopCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                .padding(top = SpacingTokens.headerHeight() + SpacingTokens.screenPadding + SpacingTokens.small),
        )
        // initialOffsetX and targetOffsetX return the full width, so the pane slides in from one
        // width off the right edge over 220 ms and leaves the same way over 150 ms, each combined
        // with a fade.
        AnimatedVisibility(
            visible = showIncidentDetail,
            modifier = Modifier.fillMaxSize(),
            enter = slideInHorizontally(
                animationSpec = tween(durationMillis = 220, easing = MotionTokens.SoftExit),
                initialOffsetX = { offset -> offset },
            ) + fadeIn(
                animationSpec = tween(220),
                initialAlpha = 0f,
            ),
            exit = slideOutHorizontally(
                animationSpec = tween(durationMillis = 150, easing = MotionTokens.SoftExit),
                targetOffsetX = { offset -> offset },
            ) + fadeOut(
                animationSpec = tween(150),
                targetAlpha = 0f,
            ),
        ) {
            AnimatedStatusContent(
                uiState = state,
                nowEpochSeconds = nowEpochSeconds,
                onBack = onIncidentDetailBack,
                onRetry = onIncidentDetailRetry,
                onLinkClick = onLinkClick,
            )
        }
        // show follows selectedMaintenance while maintenance uses the retained currentMaintenance;
        // dismissing clears the selection, so the next back gesture goes to the incident detail or
        // the screen instead.
        MaintenanceDetailSheet(
            maintenance = currentMaintenance,
            show = selectedMaintenance != null,
            nowEpochSeconds = nowEpochSeconds,
            monitors = state.status?.monitors.orEmpty(),
            onDismissRequest = { selectedMaintenance = null },
            onLinkClick = onLinkClick,
        )
    }
}


@Composable
internal fun StatusSectionHeader(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    val spacing = SpacingTokens
    val colors = AppTheme.colors()
    // Bottom alignment keeps the smaller subtitle on the title's baseline area; the subtitle is
    // lifted by lg bottom padding.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing.md),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            text = title,
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = subtitle,
            modifier = Modifier.padding(bottom = spacing.lg),
            color = colors.text4,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Placeholder for a first load: one 76 dp block, a bar at 40% width, then two 64 dp blocks, all in
 * surfaceVariant.
 */
@Composable
private fun StatusSkeleton(modifier: Modifier = Modifier) {
    val spacing = SpacingTokens
    val skeletonColor = MaterialTheme.colorScheme.surfaceVariant
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag("service-status-skeleton"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(76.dp)
                .clip(MaterialTheme.shapes.large)
                .background(skeletonColor),
        )
        Box(
            modifier = Modifier
                .fillMaxWidth(0.4f)
                .padding(top = spacing.sm)
                .height(16.dp)
                .clip(MaterialTheme.shapes.extraSmall)
                .background(skeletonColor),
        )
        repeat(2) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = spacing.md)
                    .height(64.dp)
                    .clip(MaterialTheme.shapes.large)
                    .background(skeletonColor),
            )
        }
    }

}

private fun updateFloatState(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun readFloatState2(state: State<Number>): Float {
    return state.value.toFloat()
}

private fun GraphicsLayerScope.applyFadeGraphicsLayer(state: State<Number>) {
    translationX = 48.dp.toPx() * readFloatState2(state)
    alpha = 1f - (readFloatState2(state) * 0.12f)
}



/**
 * Shown in place of the overview card when the status is unknown or missing; it has no action,
 * only a fixed title and caption.
 */
@Composable
private fun UnknownOverviewBanner(
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors()
    val spacing = SpacingTokens
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(spacing.page)
            .testTag("service-status-unknown-banner"),
        horizontalArrangement = Arrangement.spacedBy(spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(AppIcons.unknownStatus),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = colors.text3,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(spacing.lg),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "状态暂时不可用",
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = "上游监控无响应，稍后自动恢复",
                color = colors.text2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Suppress("unused")
private fun ignoreValue(it: String) {}

@Suppress("unused")
@Composable
private fun renderTopBar(
    onRefresh: () -> Unit,
) {
    RefreshHeaderButton(onRefresh)
}
