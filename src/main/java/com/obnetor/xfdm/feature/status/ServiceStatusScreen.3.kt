package com.obnetor.xfdm.feature.status

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.domain.model.status.MonitorHealth
import icons.AppIcons
import app.status.AffectedService
import status.Maintenance
import theme.AppTheme
import theme.SpacingTokens
import status.Incident as IncidentModel

/**
 * Clickable card for one incident. Monitor names for affected services are looked up in monitors,
 * and nowEpochSeconds feeds the status text beside the state pill.
 */
@Composable
private fun IncidentCard(
    incident: IncidentModel,
    monitors: List<AffectedService>,
    nowEpochSeconds: Long,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ext = AppTheme.colors
    val severityColor = stateColor(incident.state, ext)
    StatusCardSurface(modifier = modifier.testTag("status-incident-card"), onClick = onClick) {
        Row(
            modifier = Modifier.padding(SpacingTokens.cardPadding),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text column all width left over after the fixed 16dp icon,
            // keeping the icon at the trailing edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The pill is outlined while the incident is unresolved and filled once it is
                    // resolved.
                    StatusPill(text = stateLabel(incident.state), color = severityColor, outlined = !incident.isResolved)
                    Text(
                        text = incident.formatStatusText(nowEpochSeconds),
                        color = ext.textSub,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Text(
                    text = incident.title,
                    color = ext.text2,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // With no affected services the whole "影响" row is left out rather than shown
                // empty.
                if (incident.affected.isNotEmpty()) {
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
                                text = "${monitors.findMonitorName(affected.monitorId)} · ${healthLabel(affected.health)}",
                                color = healthColor(affected.health, ext),
                                dimmed = affected.health == MonitorHealth.UNKNOWN,
                            )
                        }
                        // The count is the total number of affected services, not the number left
                        // over: with five affected, two pills are shown followed by "等 5 项".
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
            // The icon has no content description; the click is handled by the surrounding card.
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
 * Clickable card for one scheduled maintenance, laid out like the incident card but without an
 * affected-services row.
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
                    // Maintenance always shows the same dimmed pill, regardless of its state.
                    StatusPill(text = "计划维护", color = StatusInferred, dimmed = true)
                    Text(
                        text = maintenance.formatStatusText(nowEpochSeconds),
                        color = ext.textSub,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Unlike the incident title, no line limit is set here, so a long maintenance
                // title wraps onto as many lines as it needs.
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
