/*
 * Holds one reusable composable lambda that renders AnnouncementDetailScreen for a given
 * announcement, passing through its back and URL-click callbacks unchanged.
 */
package com.obnetor.appupdate

import androidx.compose.runtime.Composable
import com.obnetor.xfdm.feature.home.AnnouncementDetailScreen
import app.home.HomeAnnouncement

internal object ComposableSingletonsXfdmOverlays {
    val announcementDetailContent: @Composable (HomeAnnouncement, () -> Unit, (String) -> Unit) -> Unit =
        { current: HomeAnnouncement, back: () -> Unit, action: (String) -> Unit ->
            AnnouncementDetailScreen(announcement = current, onBack = back, onUrlClick = action)
        }
}
