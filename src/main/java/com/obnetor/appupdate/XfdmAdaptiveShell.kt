/*
 * Lays out a two-pane shell: a tab or search pane on the left and an anime detail pane on the
 * right, separated by a one-dp divider, with a navigation rail in front while no detail is open.
 * Each pane is wrapped in XfdmAdaptivePane, which measures the pane's real width and passes
 * adjusted AdaptiveInfo through adaptiveContent. That way the content lays itself out for half the
 * screen, not the whole device. The caller owns all state (active tab, detail id and index, search
 * mode) and gets every user action back through callbacks.
 */
package com.obnetor.appupdate

import adaptive.AdaptiveInfo
import adaptive.AdaptiveContentHost.adaptiveContent
import adaptive.layoutTypeFor
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.navigation.XfdmNavigationRail
import com.obnetor.xfdm.core.ui.navigation.XfdmTab
import com.obnetor.xfdm.feature.home.HomePlaybackTarget
import com.obnetor.xfdm.feature.home.HomeSection
import kotlin.math.roundToInt

@Composable
fun XfdmAdaptivePane(
    adaptiveInfo: AdaptiveInfo,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // BoxWithConstraints supplies maxWidth, the width this pane was given rather than the screen
    // width, so a pane inside a split gets a layout type matched to its own size.
    BoxWithConstraints(modifier = modifier) {
        adaptiveContent(
            adaptiveInfo = constrainShellWidth(adaptiveInfo, maxWidth.value),
            content = content,
        )
    }
}

@Composable
fun XfdmDetailSplit(
    adaptiveInfo: AdaptiveInfo,
    activeTab: XfdmTab,
    showDetail: Boolean,
    detailId: Long?,
    detailIndex: Int,
    homeContent: @Composable (
        onSearchClick: () -> Unit,
        onAnimeClick: (Long) -> Unit,
        onHomeMoreClick: (HomeSection) -> Unit,
    ) -> Unit,
    searchContent: @Composable (
        onBack: () -> Unit,
        onAnimeClick: (Long) -> Unit,
    ) -> Unit,
    profileContent: @Composable (
        onSettingsClick: () -> Unit,
        onAnimeClick: (Long) -> Unit,
        onContinueWatchingClick: (HomePlaybackTarget) -> Unit,
        onSettingsNavigationVisibilityChange: (Boolean) -> Unit,
    ) -> Unit,
    rankingContent: @Composable (
        onSearchClick: () -> Unit,
        onAnimeClick: (Long) -> Unit,
    ) -> Unit,
    discoverContent: @Composable (
        onSearchClick: () -> Unit,
        onAnimeClick: (Long) -> Unit,
    ) -> Unit,
    scheduleContent: @Composable (
        onAnimeClick: (Long) -> Unit,
        onNotificationClick: () -> Unit,
        isActive: Boolean,
    ) -> Unit,
    detailContent: @Composable (animeId: Long, onBack: () -> Unit, onAnimeClick: (Long) -> Unit) -> Unit,
    onSearchClick: () -> Unit,
    onHomeMoreClick: (HomeSection) -> Unit,
    onSearchBack: () -> Unit,
    onNotificationClick: () -> Unit,
    searchMode: Boolean,
    onSettingsClick: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onContinueWatchingClick: (HomePlaybackTarget) -> Unit,
    onNavigationVisibilityChange: (Boolean) -> Unit,
    onDetailBack: () -> Unit,
    onTabSelected: (XfdmTab) -> Unit,
    navigationLabel: String?,
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The rail is composed only while no detail is open, so the panes widen whenever
        // showDetail becomes true.
        if (!showDetail) {
            XfdmNavigationRail(
                activeTab = activeTab,
                onTabSelected = onTabSelected,
                profileName = navigationLabel,
            )
        }
        // Both panes use weight(1f), so they share equally whatever the rail and divider leave.
        // For example, a 1001dp row with no rail gives each pane 500dp.
        XfdmAdaptivePane(
            adaptiveInfo = adaptiveInfo,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Keyed on showDetail, the left pane fades between the tab content and the search
                // content whenever the detail flag flips.
                AnimatedContent(
                    targetState = showDetail,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        fadeTransition()
                    },
                    label = "xfdm-split-master-content",
                ) { displayDetail ->
                    if (displayDetail) {
                        // While a detail is shown, the left pane holds search content, and its
                        // back action is wired to onSearchBack rather than onDetailBack.
                        searchContent(onSearchBack, onAnimeClick)
                    } else {
                        // Every callback is forwarded unchanged; onNavigationVisibilityChange is
                        // passed under the settings-specific parameter name.
                        XfdmTabContent(
                            activeTab = activeTab,
                            homeContent = homeContent,
                            profileContent = profileContent,
                            rankingContent = rankingContent,
                            discoverContent = discoverContent,
                            scheduleContent = scheduleContent,
                            onSearchClick = onSearchClick,
                            onHomeMoreClick = onHomeMoreClick,
                            onNotificationClick = onNotificationClick,
                            searchMode = searchMode,
                            onSettingsClick = onSettingsClick,
                            onAnimeClick = onAnimeClick,
                            onContinueWatchingClick = onContinueWatchingClick,
                            onSettingsNavigationVisibilityChange = onNavigationVisibilityChange,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
            }
        }
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(1.dp)
                .background(MaterialTheme.colorScheme.outlineVariant),
        )
        XfdmAdaptivePane(
            adaptiveInfo = adaptiveInfo,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        ) {
            // The pair is the target state, so a change of either index or id starts a transition.
            // The direction comes from the index alone: moving from 2 to 3, or staying at 3 with a
            // new id, counts as forward, while moving from 3 to 1 does not.
            AnimatedContent(
                targetState = detailIndex to detailId,
                modifier = Modifier.fillMaxSize(),
                transitionSpec = {
                    slideTransition(
                        forward = targetState.first >= initialState.first,
                    )
                },
                label = "xfdm-split-detail-content",
            ) { (_, animeId) ->
                if (animeId != null) {
                    // A null id composes nothing, which leaves the right pane empty.
                    detailContent(animeId, onDetailBack, onAnimeClick)
                }
            }
        }
    }
}

// Re-derives the layout type from the width actually available to the pane.
internal fun constrainShellWidth(adaptiveInfo: AdaptiveInfo, maxWidthDp: Float): AdaptiveInfo {
    // Rounds to whole dp and clamps at zero. For example, 499.6 becomes 500, and -3.2 becomes -3
    // and then 0. The same value feeds both the layout type and widthDp, so the two always agree.
    val shellWidth = maxWidthDp.roundToInt().coerceAtLeast(0)
    return adaptiveInfo.copy(
        layoutType = layoutTypeFor(
            screenWidth = shellWidth,
            isTablet = adaptiveInfo.isTabletDevice,
        ),
        widthDp = shellWidth,
    )
}

// A NaN width means no upper bound.
fun Modifier.xfdmShellWidth(maxWidthDp: Float): Modifier {
    // With a finite cap, widthIn limits the size first and fillMaxWidth then fills up to that
    // limit. For example, a 600dp cap in a 900dp parent gives 600dp, while in a 400dp parent it
    // gives 400dp.
    return if (maxWidthDp.isNaN()) {
        fillMaxWidth()
    } else {
        widthIn(max = maxWidthDp.dp).fillMaxWidth()
    }
}
