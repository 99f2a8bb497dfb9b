package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

@Composable
internal fun ActiveAdFreeLeaseRow(
    status: PlayAdFreeLeaseStatus,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.extendedColors
    val spacing = SpacingTokens
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("play_ad_free_lease_row")
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = spacing.xs, vertical = spacing.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title text beside it already carries the
        // meaning.
        Icon(
            painter = painterResource(AppIcons.adFreeActive),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(spacing.sm))
        // weight(1f) gives the text column all width left after the 24dp icon and spacer, so long
        // lines wrap instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "免广告生效中",
                    color = colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.width(spacing.md))
                // The 1dp vertical padding keeps the badge about as tall as its label, so it sits
                // level with the title.
                Box(
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.extraSmall)
                        .background(colors.brandSubtle)
                        .padding(horizontal = spacing.md, vertical = 1.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = "已到账",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Both detail lines come from `status`; the second uses a dimmer colour and smaller
            // style so it reads as secondary.
            Text(
                text = immediateAvailabilityText(status),
                color = colors.text2,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = accountDateText(status),
                color = colors.text3,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
internal fun InlineEpisodeStepButton(
    enabled: Boolean,
    contentDescription: String,
    flipped: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = AppTheme.extendedColors
    // Enabled buttons are still drawn dimmed while controls are dimmed.
    val buttonCurrentlyShown = if (enabled) {
        !isControlDimmed()
    } else {
        false
    }
    // Alpha is applied before clip and clickable, so the ripple is faded along with the icon.
    // Clicks depend only on `enabled`, so a dimmed but enabled button still responds.
    Box(
        modifier = Modifier
            .size(48.dp)
            .alpha(if (buttonCurrentlyShown) 1f else 0.35f)
            .clip(CircleShape)
            .clickable(
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(AppIcons.episodeStep),
            contentDescription = contentDescription,
            modifier = Modifier
                .size(22.dp)
                .graphicsLayer(scaleX = if (flipped) -1f else 1f),
            tint = colors.onMedia,
        )
    }
}
