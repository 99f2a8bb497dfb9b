/*
 * Jetpack Compose UI for the discover filter sheet. DiscoverFilterSheetContent takes the sort,
 * format, type, year, reset and dismiss callbacks and picks primary-button colors from the
 * palette's isDark flag. DiscoverFilterChip draws one selectable label. Its selected flag switches
 * the shape, background, border, text style and an animated scale.
 */
package com.obnetor.xfdm.feature.discover

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import theme.AppTheme
import theme.ExtendedColors
import theme.MondrianTokens
import theme.SpacingTokens

@Composable
private fun DiscoverFilterSheetContent(
    sheetContentHeight: Dp,
    palette: ExtendedColors,
    uiState: DiscoverUiState,
    onSortChange: (DiscoverFilterOption<DiscoverSortOption>) -> Unit,
    onFormatChange: (DiscoverFilterOption<DiscoverFormatFilterOption>) -> Unit,
    onTypeChange: (DiscoverFilterOption<DiscoverDeviceTypeFilterOption>) -> Unit,
    onYearChange: (DiscoverFilterOption<DiscoverTimeFilterOption>) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit
) {
    // Dark palettes use bg3 with a bg4 border. Light palettes use bg4 with the palette's border
    // color.
    val primaryButtonColor = if (palette.isDark) palette.bg3 else palette.bg4
    val primaryButtonBorder = if (palette.isDark) palette.bg4 else palette.border
    val primaryButtonContent = palette.text
    // The shadow is transparent in dark mode. In light mode it is the text color at 22% alpha.
    val primaryButtonShadow = if (palette.isDark) Color.Transparent else palette.text.copy(alpha = 0.22f)
}

@Composable
private fun DiscoverFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val palette = AppTheme.extendedColors
    val selectedBg = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.78f)
    val selectedBorder = MaterialTheme.colorScheme.primary
    // A 999.dp radius is larger than half of any chip height, so unselected chips render as full
    // pills. Selected chips switch to the Mondrian corner token.
    val shape = if (selected) MondrianTokens.corner2() else RoundedCornerShape(999.dp)
    // The spring scales a selected chip to 1.03, a 3% growth. The medium-bouncy damping lets it
    // overshoot slightly, and low stiffness slows the settle.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.03f else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "discoverFilterScale"
    )
    // Scale comes first, so the clip, background, border and touch area all grow together. Clip
    // comes before background and clickable, so the fill and ripple follow the shape.
    Row(
        modifier = Modifier
            .scale(scale)
            .clip(shape)
            .background(
                if (selected) SolidColor(selectedBg)
                else Brush.linearGradient(listOf(palette.bg3, palette.bg2, palette.bg3))
            )
            .then(
                if (selected) Modifier.border(MondrianTokens.borderThick(), selectedBorder, shape)
                else Modifier.border(1.dp, palette.border, shape)
            )
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // maxLines = 1 keeps each chip to a single line of text.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = SpacingTokens.xs(), vertical = SpacingTokens.sm()),
            style = MaterialTheme.typography.labelLarge,
            color = if (selected) MaterialTheme.colorScheme.primary else palette.text2,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}
