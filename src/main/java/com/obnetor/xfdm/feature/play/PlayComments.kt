package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

@Composable
private fun CollapsedReplyRail(
    count: Int,
    onClick: () -> Unit
) {
    // These are resolved during composition so the drawBehind lambda, which runs at draw time,
    // captures plain colour values.
    val collapsedRailTextColor = AppTheme.colors.textSecondary
    val collapsedRailLineColor = AppTheme.colors.outline

    // The order of these modifiers matters. The line is drawn after the top padding, so it starts
    // below that gap. The start padding comes after the line, so the text is pushed past it by
    // horizontal plus indent.
    Row(
        modifier = Modifier
            .padding(top = SpacingTokens.vertical)
            // Vertical rail line along the start edge
            .drawBehind {
                val strokeWidth = 2.dp.toPx()
                // drawLine centres the stroke on x, so a half-stroke offset (1dp for a 2dp stroke)
                // keeps the whole line inside the bounds instead of clipping half at the left
                // edge.
                val x = strokeWidth / 2f
                drawLine(
                    color = collapsedRailLineColor,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = strokeWidth
                )
            }
            .padding(start = SpacingTokens.horizontal + SpacingTokens.indent)
            .pointerInput(Unit) { detectTapGestures(onTap = { onClick() }) },
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "展开 $count 条回复",
            color = collapsedRailTextColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
        Icon(
            painter = painterResource(AppIcons.chevronDown),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = collapsedRailTextColor
        )
    }
}

@Composable
private fun SortChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val chipFillColor = if (selected) {
        AppTheme.colors.primaryContainer
    } else {
        Color.Transparent
    }
    val chipBorderColor = if (selected) {
        AppTheme.colors.outlineStrong
    } else {
        Color.Transparent
    }
    // The clip comes before the background so the fill follows the circle shape.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(chipFillColor)
            .border(1.dp, chipBorderColor, CircleShape)
            .padding(horizontal = SpacingTokens.horizontal, vertical = SpacingTokens.vertical)
            .pointerInput(Unit) { detectTapGestures(onTap = { onClick() }) },
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = label,
            color = if (selected) {
                MaterialTheme.colorScheme.primary
            } else {
                AppTheme.colors.textTertiary
            },
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
