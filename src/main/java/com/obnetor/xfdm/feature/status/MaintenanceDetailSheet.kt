/*
 * Shows a bottom sheet with the details of one maintenance window: a title with a status pill, an
 * optional markdown description, a card of start, end and duration rows, and chips for affected
 * services. Times are formatted by formatUpdatedAt against the caller's nowEpochSeconds, so the
 * text only changes when the caller passes a new value. Service names are looked up in the given
 * monitors list. MaintenanceInfoRow and MaintenanceInfoDivider lay out the rows of the time card.
 * Both dismissing and confirming call onDismissRequest, so the caller decides when to hide the
 * sheet.
 */
package com.obnetor.xfdm.feature.status

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet

import app.markdown.XfdmMarkdownText

import app.status.Maintenance
import app.status.MonitorStatus

import theme.AppTheme
import theme.SpacingTokens

@Composable
fun MaintenanceDetailSheet(
    maintenance: Maintenance?,
    show: Boolean,
    nowEpochSeconds: Long,
    monitors: List<MonitorStatus>,
    onDismissRequest: () -> Unit,
    onLinkClick: (String) -> Unit = {},
) {
    // The sheet is visible only when show is true and a maintenance is supplied. Passing null
    // hides it even if show stays true.
    XfdmBottomSheet(
        visible = show && maintenance != null,
        onDismissRequest = onDismissRequest,
        confirmText = "知道了",
        onConfirm = onDismissRequest,
    ) {
        // The content lambda reads maintenance's fields, so a null value renders nothing.
        // Returning early also smart-casts the parameter to non-null for the rest of the block.
        if (maintenance == null) return@XfdmBottomSheet
        Column(
            modifier = Modifier.testTag("maintenance-detail-sheet"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
            ) {
                // A weight of 1f gives the title all width the pill does not need. This keeps the
                // pill at its natural size at the end of the row, even when the title is long.
                Text(
                    text = maintenance.title,
                    modifier = Modifier.weight(1f),
                    color = AppTheme.colors.text,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Completed windows use the success colour and every other state uses official1.
                // The pill pulses only while the window is ongoing.
                StatusPill(
                    label = maintenance.maintenanceStatusLabel(),
                    color = if (maintenance.isCompleted) AppTheme.colors.success else AppTheme.colors.official1,
                    pulsing = maintenance.isOngoing,
                )
            }
            // A description that is empty or whitespace-only skips the markdown block along with
            // its top padding. Link taps go to onLinkClick, which does nothing by default.
            if (maintenance.description.isNotBlank()) {
                XfdmMarkdownText(
                    markdown = maintenance.description,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = SpacingTokens.itemGap)
                        .testTag("maintenance-description"),
                    color = AppTheme.colors.textSub,
                    style = MaterialTheme.typography.bodyMedium,
                    onLinkClick = onLinkClick,
                )
            }
            // clip comes before background so the surfaceVariant fill takes the rounded medium
            // shape.
            Column(
                modifier = Modifier
                    .padding(top = SpacingTokens.sectionGap)
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                MaintenanceInfoRow(label = "开始", value = formatUpdatedAt(maintenance.startsAtEpochSeconds, nowEpochSeconds))
                MaintenanceInfoDivider()
                MaintenanceInfoRow(label = "结束", value = formatUpdatedAt(maintenance.endsAtEpochSeconds, nowEpochSeconds))
                MaintenanceInfoDivider()
                // Duration is end minus start, clamped at zero. For example, a start of 1000 and
                // an end of 4600 pass 3600 seconds to formatEta, while an end before the start
                // passes 0.
                MaintenanceInfoRow(
                    label = "预计时长",
                    value = formatEta((maintenance.endsAtEpochSeconds - maintenance.startsAtEpochSeconds).coerceAtLeast(0L)),
                )
            }
            // With no affected ids, both the heading and the chip row are left out.
            if (maintenance.affectedMonitorIds.isNotEmpty()) {
                Text(
                    text = "受影响的服务",
                    modifier = Modifier.padding(top = SpacingTokens.sectionGap),
                    color = AppTheme.colors.text,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The chips sit in a single non-wrapping Row, and each id is resolved through
                // findMonitorName against monitors. Ids past the limit are dropped without any
                // count or marker.
                Row(
                    modifier = Modifier.padding(top = SpacingTokens.itemGap),
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only the first four affected services are shown as chips.
                    maintenance.affectedMonitorIds.take(4).forEach { monitorId ->
                        Text(
                            text = monitors.findMonitorName(monitorId),
                            modifier = Modifier
                                .clip(CircleShape)
                                .border(1.dp, AppTheme.colors.border, CircleShape)
                                .padding(horizontal = SpacingTokens.pagePadding, vertical = SpacingTokens.chipGap),
                            color = AppTheme.colors.textSub,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * SpaceBetween pushes the label to the start and the value to the end. The pagePadding applies on
 * all four sides of the row.
 */
@Composable
private fun MaintenanceInfoRow(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(SpacingTokens.pagePadding),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = AppTheme.colors.text2,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = value,
            color = AppTheme.colors.text,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * A 1dp line inset by pagePadding on both sides, so it lines up with the row text. Padding comes
 * before height and background, so only the inset area is filled.
 */
@Composable
private fun MaintenanceInfoDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SpacingTokens.pagePadding)
            .height(1.dp)
            .background(AppTheme.colors.borderSoft),
    )
}
