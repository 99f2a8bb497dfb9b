package com.obnetor.appupdate

// Transitional: the same function as XfdmDetailContent.kt, drawing nothing, while the browse area's
// AnimeDetailRoute does not compile yet (issue 6). The other browse adapters stand in XfdmBrowseContent.kt.
// When it does: delete this file and take XfdmDetailContent.kt out of out-of-build.txt.

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import anime.detail.AnimePlaybackTarget
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.feature.download.DownloadPickerTarget

@Composable
internal fun AnimeDetailScreen(
    animeId: Long,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onPlay: (Long, AnimePlaybackTarget) -> Unit,
    onOpenPage: (String) -> Unit,
    analytics: AnalyticsTracker,
    context: Context,
    onRetry: () -> Unit,
    downloadTarget: MutableState<DownloadPickerTarget?>,
) {
}
