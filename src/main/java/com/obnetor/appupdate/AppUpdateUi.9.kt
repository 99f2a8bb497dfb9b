package com.obnetor.appupdate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import theme.AppThemeTokens
import theme.SpacingTokens

@Composable
internal fun BusyStatus(message: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SpacingTokens.medium),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.primary,
            strokeWidth = 2.dp,
        )
        // Arrangement.Start adds no gap, so this start padding separates the text from the
        // spinner.
        Text(
            text = message,
            modifier = Modifier.padding(start = SpacingTokens.small),
            color = AppThemeTokens.extended.text2,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// Vertical fade from the first brand gradient color at [alpha] down to fully transparent.
@Composable
fun BrandFade(alpha: Float): Brush {
    // first() throws if brandGradient is empty, so the theme must supply at least one gradient
    // color.
    val brandStart = AppThemeTokens.extended.brandGradient.first()
    return Brush.verticalGradient(
        colors = listOf(
            brandStart.copy(alpha = alpha),
            brandStart.copy(alpha = 0f),
        ),
    )
}

@Composable
fun DeviceInfoRow(label: String, value: String) {
    val ext = AppThemeTokens.extended
    // Top alignment keeps the label beside the first line when the value wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
        verticalAlignment = Alignment.Top,
    ) {
        // The 64dp minimum width keeps values lined up across rows when labels are short.
        Text(
            text = label,
            modifier = Modifier.widthIn(min = 64.dp),
            color = ext.text3,
            style = MaterialTheme.typography.bodySmall,
        )
        // weight(1f) gives the value all width left after the label, so a long value wraps instead
        // of squeezing the label.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = ext.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
