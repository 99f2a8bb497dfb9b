/*
 * Sends screen-view and screen-exit events to an analytics tracker from Compose, and maps a
 * snapshot of UI flags to the one screen being reported, checking overlays in a fixed priority
 * before falling back to the active tab.
 */
package com.obnetor.appupdate

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.obnetor.xfdm.core.analytics.AnalyticsScreen
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.core.ui.navigation.XfdmTab

@Composable
fun XfdmAnalyticsScreenLifecycle(
    screen: AnalyticsScreen,
    reporter: AnalyticsTracker,
    enabled: Boolean = true,
) {
    // Keyed on all three arguments, so changing any of them disposes the old effect (sending its
    // exit) before the new view is sent.
    DisposableEffect(screen, reporter, enabled) {
        if (enabled) {
            reporter.trackScreenView(screen)
        }
        onDispose {
            // Uses the captured enabled value, so an exit is sent only when the matching view was.
            if (enabled) {
                reporter.trackScreenExit(screen)
            }
        }
    }
}

internal fun XfdmAnalyticsSnapshot.toAnalyticsScreen(): AnalyticsScreen =
    when {
        // The first true branch wins: settings plus about gives About, while settings alone gives
        // Settings.
        showProductFeedback -> AnalyticsScreen.ProductFeedback
        showSettings && showWechatBinding -> AnalyticsScreen.WechatBinding
        showSettings && showAbout -> AnalyticsScreen.About
        showSettings && showOperationSettings -> AnalyticsScreen.OperationSettings
        showSettings -> AnalyticsScreen.Settings
        hasExam -> AnalyticsScreen.Exam
        hasPlayback -> AnalyticsScreen.Playback
        // Detail outranks category and series only when it is the top layer; otherwise the later
        // hasDetail branch catches it.
        hasDetail && detailIsTopLayer -> AnalyticsScreen.AnimeDetail
        showRecentUpdates -> AnalyticsScreen.RecentUpdates
        hasCategory -> AnalyticsScreen.Category
        hasSeries -> AnalyticsScreen.SeriesDetail
        hasDetail -> AnalyticsScreen.AnimeDetail
        showNotifications -> AnalyticsScreen.Notifications
        showSearch -> AnalyticsScreen.Search
        else ->
            when (activeTab) {
                XfdmTab.Home -> AnalyticsScreen.Home
                XfdmTab.Discover -> AnalyticsScreen.Discover
                XfdmTab.Rank -> AnalyticsScreen.Ranking
                XfdmTab.Schedule -> AnalyticsScreen.Schedule
                XfdmTab.Profile -> AnalyticsScreen.Profile
            }
    }
