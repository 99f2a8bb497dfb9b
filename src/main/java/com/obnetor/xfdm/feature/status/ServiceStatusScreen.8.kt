package com.obnetor.xfdm.feature.status

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

@Composable
private fun StatusSectionHeader(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    val spacing = SpacingTokens
    val colors = AppTheme.colors()
    // Bottom alignment keeps the smaller subtitle level with the bottom of the title.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing.md),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            text = title,
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = subtitle,
            modifier = Modifier.padding(bottom = spacing.lg),
            color = colors.text4,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Placeholder shaped like the loaded screen: one 76.dp banner, a 40%-width 16.dp title line, then
 * two 64.dp cards. The test tag lets tests detect the loading state.
 */
@Composable
private fun StatusSkeleton(modifier: Modifier = Modifier) {
    val spacing = SpacingTokens
    val skeletonColor = MaterialTheme.colorScheme.surfaceVariant
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag("service-status-skeleton"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(76.dp)
                .clip(MaterialTheme.shapes.large)
                .background(skeletonColor),
        )
        Box(
            modifier = Modifier
                .fillMaxWidth(0.4f)
                .padding(top = spacing.sm)
                .height(16.dp)
                .clip(MaterialTheme.shapes.extraSmall)
                .background(skeletonColor),
        )
        repeat(2) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = spacing.md)
                    .height(64.dp)
                    .clip(MaterialTheme.shapes.large)
                    .background(skeletonColor),
            )
        }
    }

}

/**
 * Writing floatValue notifies every snapshot reader of this state, including layers that read it.
 */
private fun updateFloatState(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/**
 * Accepts any Number and narrows it with toFloat, so Int and Double state can drive the same
 * layer.
 */
private fun readFloatState2(state: State<Number>): Float {
    return state.value.toFloat()
}

/**
 * Shifts the layer right and fades it in proportion to the state value. For example, 0.5 moves it
 * 24.dp and gives alpha 0.94, and 1.0 gives 48.dp and 0.88. No clamping is applied, so values
 * outside 0..1 keep scaling both.
 */
private fun GraphicsLayerScope.applyFadeGraphicsLayer(state: State<Number>) {
    translationX = 48.dp.toPx() * readFloatState2(state)
    // Reads the state a second time rather than reusing the first read, so both properties see the
    // current value.
    alpha = 1f - (readFloatState2(state) * 0.12f)
}



@Composable
private fun UnknownOverviewBanner(
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors()
    val spacing = SpacingTokens
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(spacing.page)
            .testTag("service-status-unknown-banner"),
        horizontalArrangement = Arrangement.spacedBy(spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, with a null contentDescription, so the texts beside it carry the
        // meaning for accessibility.
        Icon(
            painter = painterResource(AppIcons.unknownStatus),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = colors.text3,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(spacing.lg),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "状态暂时不可用",
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = "上游监控无响应，稍后自动恢复",
                color = colors.text2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Suppress("unused")
private fun ignoreValue(it: String) {}

@Suppress("unused")
@Composable
private fun renderTopBar(
    onRefresh: () -> Unit,
) {
    RefreshHeaderButton(onRefresh)
}
