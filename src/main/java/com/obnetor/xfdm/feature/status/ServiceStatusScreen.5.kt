package com.obnetor.xfdm.feature.status

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.domain.model.status.MonitorHealth
import app.status.MonitorStatus
import theme.AppTheme
import theme.SpacingTokens

// Card listing each monitor's name, status pill, history bar and time labels,
// with a divider under every row and the legend at the bottom.
@Composable
private fun MonitorListCard(list: List<MonitorStatus>, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    StatusCardSurface(modifier = modifier) {
        Column {
            // With an empty list, only the legend is shown, with no rows or dividers.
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
                        // weight(1f) gives the name all the width the pill leaves over, so the
                        // pill keeps its natural size. A long name is cut to one line with an
                        // ellipsis.
                        Text(
                            text = monitor.name,
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.textPrimary,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The label, the colour and the unknown flag all come from currentHealth,
                        // so they always agree.
                        StatusPill(
                            text = StatusUtils.healthLabel(monitor.currentHealth),
                            colorToken = StatusUtils.healthColor(monitor.currentHealth, colors),
                            outlined = true,
                            unknown = monitor.currentHealth == MonitorHealth.UNKNOWN,
                        )
                    }
                    MonitorHistoryBar(
                        history = monitor.history,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = SpacingTokens.sm),
                    )
                    // These labels are fixed text and do not depend on monitor.history.
                    // SpaceBetween pins them under the left and right ends of the history bar.
                    Row(
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = SpacingTokens.xs),
                    ) {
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
                // Drawn after every row, including the last, so a divider also separates the final
                // monitor from the legend. The padding comes before height and background, so the
                // 1dp line is inset from the card edges.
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
