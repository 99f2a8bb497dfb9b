package com.obnetor.xfdm.feature.status

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import icons.AppIcons
import app.status.Incident
import app.status.Maintenance
import app.status.MonitorStatus
import theme.AppTheme
import theme.SpacingTokens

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
    // Fixed keys like "overview" share one key space with the prefixed id keys below. LazyColumn
    // keys must be unique across the whole list, or it throws.
    lazyColumn.item(key = "overview") {
        StatusOverview(uiState = uiState, nowEpochSeconds = nowEpochSeconds)
    }

    // Each section adds its header only when it has rows, so an empty list leaves no header
    // behind.
    if (incidents.isNotEmpty()) {
        lazyColumn.item(key = "incident-header") {
            IncidentHeader(incidents = incidents)
        }
        // The key lambda and the item both index the same list, so index is always within 0 until
        // incidents.size.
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

    if (maintenances.isNotEmpty()) {
        lazyColumn.item(key = "maintenance-header") {
            MaintenanceHeader(maintenances = maintenances)
        }
        lazyColumn.items(
            maintenances.size,
            key = { index -> maintenanceKeyAt(maintenances = maintenances, index = index) },
        ) { index ->
            MaintenanceListItem(
                maintenances = maintenances,
                nowEpochSeconds = nowEpochSeconds,
                onMaintenanceSelected = onMaintenanceSelected,
                index = index,
            )
        }
    }

    // All monitors go into one item under the single key "monitors", not one row per monitor.
    if (monitors.isNotEmpty()) {
        lazyColumn.item(key = "monitor-header", content = CategoryHeaderItem)
        lazyColumn.item(key = "monitors") {
            StatusContentItem(monitors = monitors)
        }
    }

    // One nowEpochSeconds is passed to every card, so all relative times on screen come from the
    // same clock reading.
    collapsibleHistorySection(
        lazyColumn = lazyColumn,
        keyPrefix = "history-incidents",
        title = "历史事件",
        countLabel = "近 15 天",
        items = historyIncidents,
        expanded = incidentHistoryExpanded.getExpandedState(),
        onExpandedChange = { incidentHistoryExpanded.setFlagState(it) },
        key = ::historyIncidentKey,
        content = { incident ->
            IncidentItem(
                monitors = monitors,
                nowEpochSeconds = nowEpochSeconds,
                onIncidentSelected = onIncidentSelected,
                incident = incident,
            )
        },
    )

    collapsibleHistorySection(
        lazyColumn = lazyColumn,
        keyPrefix = "history-maintenances",
        title = "历史维护",
        countLabel = "近 15 天",
        items = historyMaintenances,
        expanded = maintenanceHistoryExpanded.getVisibleState(),
        onExpandedChange = { maintenanceHistoryExpanded.setHistoryExpanded(it) },
        key = ::maintenanceKey,
        content = { maintenance ->
            MaintenanceItem(
                nowEpochSeconds = nowEpochSeconds,
                onMaintenanceSelected = onMaintenanceSelected,
                maintenance = maintenance,
            )
        },
    )

    // Loading row only while history is loading and nothing has arrived yet
    if (uiState.isHistoryLoading && historyIncidents.isEmpty() && historyMaintenances.isEmpty()) {
        lazyColumn.item(key = "history-loading", content = HistoryLoadingItem)
    }

    lazyColumn.item(key = "footer", content = FooterItem)
}

@Composable
private fun StatusOverview(
    uiState: ServiceStatusUiState,
    nowEpochSeconds: Long,
) {
    val status = uiState.status
    // A status flagged unknown shows the banner even when status is non-null. The else branch
    // relies on status being smart-cast to non-null.
    if (uiState.isStatusUnknown || status == null) {
        UnknownOverviewBanner()
    } else {
        val overview = StatusUtils.buildOverview(status, nowEpochSeconds)
        StatusOverviewCard(overview = overview)
    }
}

@Composable
private fun IncidentHeader(incidents: List<Incident>) {
    StatusSectionHeader(
        title = "进行中事件",
        count = "${incidents.size} 项",
        modifier = Modifier.padding(top = SpacingTokens.sm()),
    )
}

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
    setVisibleState(expanded)
}

/**
 * The "history-maintenance-" prefix keeps this eventId key apart from the fixed keys and other
 * sections. Two history entries with the same eventId would still clash.
 */
private fun maintenanceKey(maintenance: Maintenance): Any =
    "history-maintenance-${maintenance.eventId}"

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
private fun HistoryLoadingRow(modifier: Modifier = Modifier) {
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
 * Two active incidents with the same incidentId produce a duplicate key.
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
    // Padding comes after the clickable, so the padded area is also tappable. clip comes first, so
    // the tap area follows the rounded shape.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .debouncedClickableNoIndication(onClick = onToggle)
            .padding(vertical = SpacingTokens.sm()),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The hidden count is shown only while collapsed. When expanded, the label just offers to
        // collapse.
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
        // contentDescription is null because the label beside the icon already states the action.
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
