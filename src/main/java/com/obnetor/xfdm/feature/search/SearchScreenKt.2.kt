package com.obnetor.xfdm.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmAdBadge
import com.obnetor.xfdm.core.ui.component.XfdmCoverImageFromUrl
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import icons.AppIcons
import theme.AppTheme
import theme.NotificationPlaceholders
import dravovex.OperationalAdMaterial

@Composable
internal fun bannerTitleRow(t: String, s: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(NotificationPlaceholders.rowSpacing),
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(AppIcons.bannerIcon),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        // Weight gives the text every bit of width left after the 40dp icon and spacing.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = t,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = s,
                modifier = Modifier.padding(top = NotificationPlaceholders.topPadding),
                color = AppTheme.palette.text2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

private inline fun runIfElse(
    condition: Boolean,
    onTrue: () -> Unit,
    onFalse: () -> Unit,
) {
    if (condition) {
        onTrue()
    } else {
        onFalse()
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.buttonLabel(text: String) {
    Text(text = text)
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.secondaryButtonLabel(
    text: String,
) {
    Text(text = text)
}

@Composable
fun SearchAdBanner(
    material: OperationalAdMaterial,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = AppTheme.palette
    val shape = MaterialTheme.shapes.large

    // Box children draw in order: image, then the gradient, then badge and title on top. Moving
    // the gradient after the title would dim the text.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(3.1181817f)
            .clip(shape)
            .border(
                BorderStroke(0.7.dp, palette.border),
                shape,
            )
            .debouncedClickableNoIndication(onClick = onClick),
    ) {
        XfdmCoverImageFromUrl(
            title = material.title,
            imageUrl = material.imageUrl,
            contentDescription = material.altText ?: material.title,
            modifier = Modifier.fillMaxSize(),
            placeholder = {},
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            palette.scrim.copy(alpha = 0.72f),
                        ),
                    ),
                ),
        )
        XfdmAdBadge(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(NotificationPlaceholders.badgePadding),
        )
        Text(
            text = material.title,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(NotificationPlaceholders.cardPadding),
            color = palette.onScrim.copy(alpha = 0.90f),
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun noOpHandler() {}

private fun ignoreText(it: String) {}
