package com.obnetor.xfdm.feature.play

import androidx.compose.material3.Text
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dravovex.OperationalAdMaterial
import java.util.UUID
import kotlinx.coroutines.delay

private class PlayAdvertisingDisposeEffect(
    private val shown: Boolean,
    private val viewModel: PlayAdvertisingViewModel,
    private val pageId: String,
    private val onOverlayChanged: (String, Boolean) -> Unit,
): DisposableEffectResult{
    override fun dispose() {
        // Only a page that was actually shown reports leaving and hides its overlay when disposed.
        if (shown) {
            viewModel.onPageLeft(pageId)
            onOverlayChanged(pageId, false)
        }
    }
}

/**
 * The play page's ad hooks. Each episode is a page instance of its own, so the break before an episode
 * gets its interstitial; the page counts as shown while [shown] (the shell's operationalAdEnabled).
 * The view model learns the bound episode and whether its playback has started, and whether an
 * overlay covers the player or the player is hidden (both hold the pause ad back).
 */
@Composable
internal fun PlayAdvertisingEffects(
    viewModel: PlayAdvertisingViewModel,
    episodeId: Long,
    sourceCode: String,
    playbackStarted: Boolean,
    overlayShown: Boolean,
    playerHidden: Boolean,
    shown: Boolean,
    onPageInstanceChange: (String, Boolean) -> Unit,
): PlayAdvertisingUiState {
    val ads by viewModel.uiState.collectAsState()
    val pageId = remember(episodeId) { UUID.randomUUID().toString() }
    // Until the episode is known (id 0) there is no page to show ads on.
    val pageShown = shown && episodeId > 0L
    DisposableEffect(pageId, pageShown) {
        if (pageShown) {
            // The shell marks the page instance active first: the coordinator shows interstitials on it only.
            onPageInstanceChange(pageId, true)
            viewModel.onPageChanged(pageId)
            viewModel.onPageResumed(pageId)
        }
        PlayAdvertisingDisposeEffect(pageShown, viewModel, pageId, onPageInstanceChange)
    }
    LaunchedEffect(episodeId, sourceCode, playbackStarted) {
        viewModel.onPlaybackChanged(episodeId, sourceCode, playbackStarted)
    }
    LaunchedEffect(overlayShown, playerHidden, ads.boundEpisodeId, ads.boundSourceCode) {
        viewModel.onOverlayChanged(overlayShown, playerHidden)
    }
    return ads
}

/** The pause ad over the player: its click opens the material, its close button dismisses it. */
@Composable
internal fun PlayPauseAd(
    ads: PlayAdvertisingUiState,
    viewModel: PlayAdvertisingViewModel,
    shown: Boolean,
    onOpenAdText: (OperationalAdMaterial) -> Unit,
) {
    val material = ads.playerPauseMaterial
    if (shown && ads.isPauseAdPlayable && material != null) {
        PauseAdOverlay(material = material, onAdClick = onOpenAdText, onDismiss = viewModel::dismissPauseAd)
    }
}

/**
 * Below the page's tabs: the active ad-free lease or the rewarded offer and the ad's status message
 * (the below-player material shows on the 番剧 tab, AnimeTabContent). Watching the rewarded ad
 * pauses playback; it resumes when the request ends if the same episode and source were playing.
 */
@Composable
internal fun PlayAdvertisingRows(
    ads: PlayAdvertisingUiState,
    viewModel: PlayAdvertisingViewModel,
    playing: Boolean,
    onSetPlaying: (Boolean) -> Unit,
    onOpenAdText: (OperationalAdMaterial) -> Unit,
) {
    val pauseSnapshot = remember { mutableStateOf<RewardedPlaybackPauseSnapshot?>(null) }
    LaunchedEffect(ads.requestFinishedId) {
        val snapshot = pauseSnapshot.value ?: return@LaunchedEffect
        pauseSnapshot.value = null
        if (snapshot.matchesPlayback(ads.boundEpisodeId ?: return@LaunchedEffect, ads.boundSourceCode.orEmpty())) onSetPlaying(true)
    }
    val lease = ads.activeAdFreeLease
    if (lease != null) {
        ActiveAdFreeLeaseRow(lease)
    } else if (ads.entryVisible) {
        RewardRow(playing = ads.requestInFlight, preparationState = ads.rewardedPreparationState, onClick = {
            val snapshot = RewardedPlaybackPauseSnapshot(ads.boundEpisodeId ?: -1L, ads.boundSourceCode.orEmpty(), playing, false)
            if (viewModel.requestRewardedAd()) {
                pauseSnapshot.value = snapshot
                if (playing) onSetPlaying(false)
            }
        })
    }
    ads.message?.takeIf { it.isNotBlank() }?.let { message ->
        Text(message, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        LaunchedEffect(message) {
            delay(4_000)
            viewModel.clearMessage()
        }
    }
}
