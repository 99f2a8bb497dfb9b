package com.obnetor.xfdm.feature.status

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
import statusmodel.Monitor
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

// Shows the incident detail while one is loaded into the UI state.
@Composable
fun AnimatedVisibilityScope.AnimatedStatusContent(
    uiState: ServiceStatusUiState,
    nowEpochSeconds: Long,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onOpenIncident: (String) -> Unit,
) {
    val incidentDetail = uiState.incidentDetail
    // Nothing is drawn while no detail is loaded.
    if (incidentDetail != null) {
        IncidentDetailScreen(
            incident = incidentDetail,
            monitors = uiState.status?.monitors.orEmpty(),
            nowEpochSeconds = nowEpochSeconds,
            onBack = onBack,
            onRetry = onRetry,
            onOpenIncident = onOpenIncident,
        )
    }
}

@Composable
fun BoxScope.StatusPullToRefreshContent(
    uiState: ServiceStatusUiState,
    nowEpochSeconds: Long,
    onOpenIncident: (String) -> Unit,
    selectedMaintenanceState: MutableState<Maintenance?>,
) {
    StatusContent(
        uiState = uiState,
        nowEpochSeconds = nowEpochSeconds,
        onOpenIncident = onOpenIncident,
        onOpenMaintenance = remember { { maintenance: Maintenance -> selectedMaintenanceState.value = maintenance } },
    )
}

@Composable
fun StatusContent(
    uiState: ServiceStatusUiState,
    nowEpochSeconds: Long,
    onOpenIncident: (String) -> Unit,
    onOpenMaintenance: (Maintenance) -> Unit,
) {
    val activeUpdates = uiState.activeUpdates
    val allUpdates = uiState.allUpdates
    val monitors = uiState.status?.monitors.orEmpty()
    val historyNotInUpdates = uiState.historyNotInUpdates
    val historyNotInUpdatesById = uiState.historyNotInUpdatesById
    // Plain remember: expansion resets when this content leaves composition or the configuration
    // changes.
    val showActiveUpdatesExpanded = remember { mutableStateOf(false) }
    val showUpdatesExpanded = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("service-status-list"),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
    ) {
        buildStatusContent(
            activeUpdates = activeUpdates,
            allUpdates = allUpdates,
            monitors = monitors,
            historyNotInUpdates = historyNotInUpdates,
            historyNotInUpdatesById = historyNotInUpdatesById,
            uiState = uiState,
            nowEpochSeconds = nowEpochSeconds,
            onOpenIncident = onOpenIncident,
            onOpenMaintenance = onOpenMaintenance,
            showActiveUpdatesExpanded = showActiveUpdatesExpanded,
            showUpdatesExpanded = showUpdatesExpanded,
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
    // An empty list adds no header either, so the whole section disappears.
    if (entries.isEmpty()) return
    // Collapsed lists longer than 10 show 10 rows; e.g. 14 entries give visibleCount 10 and
    // hiddenCount 4, while expanded gives 14 and 0.
    val visibleCount = if (!expanded && entries.size > 10) 10 else entries.size
    val hiddenCount = entries.size - visibleCount
    // Header and toggle keys carry the section key so several sections can share one LazyColumn;
    // itemKey values must also be unique across the whole list, since LazyColumn rejects duplicate
    // keys.
    item(key = "$key-header") {
        StatusSectionHeader(
            title,
            "$subtitle · ${entries.size} 项",
            Modifier
                .padding(top = SpacingTokens.sectionSpacing)
                .testTag("service-status-$key-header"),
        )
    }
    items(count = visibleCount, key = { index -> itemKey(entries[index]) }) { index ->
        itemContent(entries[index])
    }
    // The toggle stays while expanded so the list can be collapsed again; a list of exactly 10
    // entries never gets one.
    if (entries.size > 10) {
        item(key = "$key-toggle") {
            HistoryExpandToggle(
                expanded,
                hiddenCount,
                { onExpandedChange(!expanded) },
                Modifier.testTag("service-status-$key-toggle"),
            )
        }
    }
}

@Composable
fun StatusCardSurface(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val extendedColors = AppTheme.extendedColors
    val cardModifier = modifier.fillMaxWidth()
    // Clickable only when onClick is given, and without a ripple.
    Surface(
        modifier = if (onClick != null) cardModifier.debouncedClickableNoIndication(onClick = onClick) else cardModifier,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.7.dp, extendedColors.stroke),
    ) {
        content()
    }
}

@Composable
fun rememberPulseAlpha(): Float {
    val transition = rememberInfiniteTransition(label = "status-pulse")
    // Alpha runs 1 to 0.4 and back, 800 ms each way, a 1600 ms cycle.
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

fun List<Monitor>.findMonitorName(monitorId: String): String {
    // Falls back to the raw id when no monitor matches.
    return firstOrNull { it.monitorId == monitorId }?.name ?: monitorId
}

fun Incident.formatStatusText(nowEpochSeconds: Long): String {
    val startedAt = startedAtEpochSeconds
    return when {
        // A resolved incident without a resolve time falls through to the start-based text below.
        isResolved && resolvedAtEpochSeconds != null -> "已于 ${StatusUtils.formatUpdatedAt(resolvedAtEpochSeconds!!, nowEpochSeconds)} 恢复"
        startedAt == null -> "开始时间未知"
        else -> "${StatusUtils.formatUpdatedAt(startedAt, nowEpochSeconds)} 开始 · 已持续 ${StatusUtils.formatRemaining(startedAt, nowEpochSeconds)}"
    }
}

fun Maintenance.formatIncidentRange(nowEpochSeconds: Long): String {
    // Duration is clamped at 0, so an end before the start shows zero instead of a negative span;
    // e.g. starts 1000, ends 4600 gives 3600 seconds.
    return "${StatusUtils.formatTimeRange(startsAtEpochSeconds, endsAtEpochSeconds)} · ${StatusUtils.formatEta((endsAtEpochSeconds - startsAtEpochSeconds).coerceAtLeast(0L))}"
}
