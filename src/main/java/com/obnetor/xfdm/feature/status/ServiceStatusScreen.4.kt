package com.obnetor.xfdm.feature.status

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import icons.AppIcons

import theme.AppTheme
import theme.ExtendedColors
import theme.SpacingTokens

import app.status.HistoryCell
import app.status.Incident
import app.status.Maintenance
import app.status.MonitorStatus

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
                StatusPill(
                    maintenanceStatusLabel(maintenance),
                    if (maintenance.isCompleted) colors.success else colors.official1,
                    isOngoing = maintenance.isOngoing
                )
                Text(
                    text = formatIncidentRange(maintenance, nowEpochSeconds),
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

@Composable
fun LazyItemScope.StatusContentItem(list: List<MonitorStatus>) {
    MonitorListCard(list)
}

fun setFlagState(state: MutableState<Boolean>, expanded: Boolean) {
    setExpandedState(state, expanded)
}

@Composable
fun MonitorHistoryBar(list: List<HistoryCell>, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    val barColors = list.map { healthColor(it.status, colors) }
    Canvas(modifier.height(20.dp)) {
        drawHistoryBars(barColors, this)
    }
}

fun historyIncidentKey(incident: Incident): String = "history-incident-${incident.incidentId}"

// Draws one rounded bar per color, evenly spread over the canvas width with a fixed gap.
fun drawHistoryBars(colors: List<Color>, canvas: DrawScope) {
    if (colors.isEmpty()) return
    val gapPx = with(canvas) { 2.dp.toPx() }
    val radiusPx = with(canvas) { 2.dp.toPx() }
    val cornerRadius = CornerRadius(radiusPx)
    val barWidth = (canvas.size.width - gapPx * (colors.size - 1)) / colors.size
    colors.forEachIndexed { index, color ->
        canvas.drawRoundRect(
            color = color,
            topLeft = Offset(index * (barWidth + gapPx), 0f),
            size = Size(barWidth, canvas.size.height),
            cornerRadius = cornerRadius
        )
    }
}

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
