package com.obnetor.xfdm.feature.discover

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import com.obnetor.xfdm.core.ui.component.NotificationBell
import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

@Composable
fun Toast(
    text: String?,
    topPadding: Dp,
    modifier: Modifier = Modifier
) {
    // Hidden while text is null or blank, so clearing the text (null or "") is how the toast is
    // dismissed.
    androidx.compose.animation.AnimatedVisibility(
        visible = !text.isNullOrBlank(),
        enter = androidx.compose.animation.fadeIn() + androidx.compose.animation.slideInVertically(
            initialOffsetY = { -it / 2 }
        ),
        exit = androidx.compose.animation.fadeOut() + androidx.compose.animation.slideOutVertically(
            targetOffsetY = { -it / 2 }
        ),
        modifier = modifier
            .fillMaxWidth()
            .padding(top = topPadding + 74.dp, start = 16.dp, end = 16.dp)
    ) {
        Surface(
            shape = CircleShape,
            color = AppTheme.colors.textPrimary.copy(alpha = 0.92f),
            shadowElevation = 8.dp
        ) {
            // The exit animation keeps this content on screen after text has turned null, so the
            // fallback lets it render empty while it fades out.
            Text(
                text = text ?: "",
                color = AppTheme.colors.textInverse,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(horizontal = SpacingTokens.large(), vertical = SpacingTokens.medium())
            )
        }
    }
}

@Composable
fun Header(
    state: DiscoverUiState,
    topPadding: Dp,
    onSearch: () -> Unit,
    onNotificationClick: () -> Unit,
    hasUnreadNotification: Boolean,
    onFormatSelected: (DiscoverFormat) -> Unit,
    onFirst: () -> Unit,
    onSecond: () -> Unit,
    onThird: (Int) -> Unit
) {
    Column(verticalArrangement = Arrangement.Top) {
        Row(
            modifier = Modifier
                .padding(
                    start = SpacingTokens.large(),
                    top = (topPadding + SpacingTokens.small()),
                    end = SpacingTokens.large(),
                    bottom = SpacingTokens.small()
                ),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SearchInputBox(
                modifier = Modifier.weight(1f),
                onSearch = onSearch
            )
            NotificationBell(
                onClick = onNotificationClick,
                hasUnread = hasUnreadNotification
            )
        }
        FormatTabs(
            current = state.currentFormat(),
            onFormatSelected = onFormatSelected
        )
        ControlBar(
            state = state,
            onFirst = onFirst,
            onSecond = onSecond,
            onThird = onThird
        )
    }
}

@Composable
fun ActiveChip(
    text: String,
    onRemove: () -> Unit
) {
    val c = AppTheme.colors
    // The whole chip is the remove target, debounced so repeated taps do not fire onRemove twice.
    // The icon only carries the spoken label.
    Surface(
        modifier = Modifier.debouncedClickable(onClick = onRemove),
        shape = MaterialTheme.shapes.medium,
        color = c.brandSubtle4,
        border = BorderStroke(1.dp, c.strokeBrand)
    ) {
        Row(
            modifier = Modifier.padding(SpacingTokens.medium(), SpacingTokens.small(), SpacingTokens.small(), SpacingTokens.small()),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.extraSmall()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
            Icon(
                painterResource(AppIcons.close()),
                contentDescription = "移除 $text",
                modifier = Modifier.size(11.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}

@Composable
fun LoadingState(modifier: Modifier = Modifier) {
    // With centred arrangement, the 112dp bottom padding lifts the content 56dp above the true
    // centre when the caller gives the column a fixed or filled height.
    Column(
        modifier = modifier.padding(bottom = 112.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        XfdmLoadingAnimation(size = 48.dp)
        Text(
            text = "番剧加载中",
            color = AppTheme.colors.text3,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = SpacingTokens.medium())
        )
    }
}
