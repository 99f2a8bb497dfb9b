package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmPullToRefreshBox
import theme.AppTheme
import theme.SpacingTokens

/**
 * Zero keeps refreshable content flush with the top of the pull-to-refresh box.
 */
private val contentTopPadding: Dp = 0.dp

@Composable
private fun ProfileSectionScrollContainer(
    pullToRefresh: ProfileSectionPullToRefresh?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Sections without pull-to-refresh get a plain box around their content.
    if (pullToRefresh == null) {
        Box(modifier = modifier) {
            content()
        }
    } else {
        // Test tags let UI tests find the refresh container and its indicator; the caller's
        // modifier is kept and the tag is added after it.
        XfdmPullToRefreshBox(
            isRefreshing = pullToRefresh.isRefreshing,
            onRefresh = pullToRefresh.onRefresh,
            modifier = modifier.testTag("profile_section_pull_to_refresh"),
            contentTopPadding = contentTopPadding,
            indicatorModifier = Modifier.testTag("profile_section_refresh_indicator"),
        ) {
            content()
        }
    }
}

@Composable
private fun ProfileOfflineFallback(
    message: String,
    showRetry: Boolean,
    onRetryClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onDownloadsClick: () -> Unit,
    onNotificationClick: () -> Unit,
    showSettings: Boolean,
    modifier: Modifier = Modifier,
) {
    // The surface background is on this outer Box, so it also fills the status-bar area that the
    // inner Column pads away.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                .padding(
                    horizontal = SpacingTokens.horizontalPadding(),
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Arguments are positional, so their order must match ProfileTopBar's parameter list
            // exactly; the empty lambda passes a handler that does nothing.
            ProfileTopBar(
                "我的",
                false,
                true,
                showRetry,
                true,
                showSettings,
                {},
                onSettingsClick,
                onRetryClick,
                onNotificationClick,
            )
            // onRetry is null whenever showRetry is false, so the banner never gets a retry
            // handler it is not meant to show.
            feedbackBanner(
                message = message,
                showRetry = showRetry,
                onRetry = if (showRetry) onRetryClick else null,
            )
            Text(
                text = "本地内容",
                modifier = Modifier.padding(
                    top = SpacingTokens.topPadding(),
                    bottom = SpacingTokens.bottomPadding(),
                ),
                color = AppTheme.colors.title,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The bordered card holds the downloads entry, the only action in the body of this
            // layout.
            androidx.compose.material3.Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, AppTheme.colors.border),
            ) {
                DownloadManagementButton(onClick = onDownloadsClick)
            }
        }
    }
}
