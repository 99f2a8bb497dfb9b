package com.obnetor.appupdate

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import theme.AppTheme
import theme.SpacingTokens

@Composable
fun DownloadProgress(
    state: AppUpdateState,
    modifier: Modifier = Modifier,
    label: String? = null
) {
    val colors = AppTheme.colors
    // Clamped because fillMaxWidth below rejects fractions outside 0..1, and it keeps the text
    // within 0–100%. For example, 1.3 shows as a full bar at 100%.
    val progress = state.progress.coerceIn(0f, 1f)
    // toInt truncates, so 0.999 reads 99%, and 100% appears only when progress reaches exactly 1.
    val percent = (progress * 100).toInt()

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.small),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
            verticalAlignment = Alignment.Top,
        ) {
            // The weight lets the status text take the leftover width, so the summary keeps its
            // natural width at the end of the row.
            Text(
                text = "正在下载 $percent%",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = formatUpdateSummary(state),
                style = MaterialTheme.typography.bodySmall,
                color = colors.text3,
            )
        }
        // Progress semantics sit on the track rather than the fill, so the reported value stays
        // correct even when the fill has zero width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(CircleShape)
                .background(colors.textPrimary.copy(alpha = 0.08f))
                .semantics { progressSemantics(progress) },
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress)
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(Brush.horizontalGradient(colors.brandGradient)),
            )
        }
        // With a null label, no third line is added.
        if (label != null) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodySmall,
                color = colors.text3,
            )
        }
    }
}

private fun SemanticsPropertyReceiver.progressSemantics(progress: Float) {
    progressBarRangeInfo = ProgressBarRangeInfo(progress, 0f..1f)
}

@Composable
private fun FooterLink(
    text: String,
    onClick: () -> Unit,
) {
    // Clip comes before the click modifier so the press ripple follows the rounded shape. The 40dp
    // minimum height keeps the tap target usable for short text.
    Box(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .clip(MaterialTheme.shapes.small)
            .debouncedClickable(onClick = onClick)
            .semantics { role = Role.Button }
            .padding(horizontal = SpacingTokens.medium),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = AppTheme.colors.text2,
        )
    }
}
