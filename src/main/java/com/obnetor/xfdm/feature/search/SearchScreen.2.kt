package com.obnetor.xfdm.feature.search

import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import icons.AppIcons
import app.anime.SearchSuggestion
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

@Composable
internal fun SearchChip(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.testTag("search-chip-$label"),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(0.7.dp, AppTheme.colors.outline),
    ) {
        Row(
            modifier = Modifier.padding(
                start = SpacingTokens.small(),
                top = 7.dp,
                end = SpacingTokens.small(),
                bottom = 7.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium()),
        ) {
            Text(
                text = label,
                modifier = Modifier.widthIn(max = 180.dp),
                style = MaterialTheme.typography.labelMedium,
                color = AppTheme.colors.secondaryText,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
internal fun SearchSuggestionRow(
    suggestion: SearchSuggestion,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .debouncedClickable(debounceMillis = 200L, onClick = onClick)
            .padding(vertical = SpacingTokens.small()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small()),
    ) {
        Icon(
            painter = painterResource(AppIcons.searchIcon()),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = AppTheme.colors.iconTint,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = suggestion.title,
                style = MaterialTheme.typography.bodyMedium,
                color = AppTheme.colors.primaryText,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Joins only the parts that are present, e.g. year 2023 with a score gives "2023 · 评分
            // " plus the formatted score, and a missing year leaves just the score part. With both
            // missing, meta is empty.
            val meta = listOfNotNull(
                suggestion.releaseYear?.toString(),
                suggestion.bangumiScore?.let { "评分 ${formatScore(it)}" },
            ).joinToString(" · ")
            // An empty meta line is skipped entirely, so a title-only row is one line tall.
            if (meta.isNotEmpty()) {
                Text(
                    text = meta,
                    style = MaterialTheme.typography.bodySmall,
                    color = AppTheme.colors.iconTint,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
internal fun SearchToast(
    message: String?,
    modifier: Modifier = Modifier,
) {
    androidx.compose.animation.AnimatedVisibility(
        visible = message != null,
        modifier = modifier,
        enter = androidx.compose.animation.slideInVertically(
            animationSpec = tween(220, easing = MotionTokens.easing()),
            initialOffsetY = { it / 2 },
        ) + androidx.compose.animation.fadeIn(
            animationSpec = tween(220, easing = MotionTokens.easing()),
        ),
        exit = androidx.compose.animation.slideOutVertically(
            animationSpec = tween(150, easing = MotionTokens.easing()),
            targetOffsetY = { it / 2 },
        ) + androidx.compose.animation.fadeOut(
            animationSpec = tween(150),
        ),
    ) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
            shadowElevation = 4.dp,
        ) {
            Text(
                text = message.orEmpty(),
                modifier = Modifier.padding(SpacingTokens.medium()),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
