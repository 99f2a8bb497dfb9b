/*
 * Builds the casting UI for the play screen in Compose: a bottom sheet for picking a cast device,
 * and a remote-control shell that stands in for local playback while casting. The sheet derives
 * its subtitle and rows from the discovering, connecting and connected flags and the device list.
 * It hands the chosen device id to the caller. The shell mirrors the cast state's position,
 * duration and playback status into PlayerChrome and reports progress snapshots and runtime flags
 * upward through its callbacks. Forced snapshots are sent on pause, on stop and when the shell
 * leaves composition.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import com.obnetor.xfdm.core.media.player.PlaybackProgressSnapshot
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.core.ui.component.XfdmDialogTone
import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation
import com.obnetor.xfdm.core.ui.component.XfdmSheetActionRow
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens
import com.obnetor.xfdm.domain.model.cast.CastPlaybackStatus
import app.cast.session.CastDevice

/**
 * Draws an optional stop row, then either a searching animation or a refresh row, then one row per
 * device in list order.
 */
@Composable
fun CastDevicePickerSheet(
    visible: Boolean,
    devices: List<CastDevice>,
    discovering: Boolean,
    connecting: Boolean,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
    connected: Boolean = false,
    deviceName: String? = null,
    onStop: (() -> Unit)? = null,
    onRefresh: () -> Unit = {},
) {
    // True only after a search has ended with nothing found and no connection exists, so the user
    // gets a way to search again.
    val showEmptyRefresh = !discovering && !connecting && !connected && devices.isEmpty()
    val showSearching = discovering && devices.isEmpty()
    // The first matching branch wins, so connecting outranks connected. A connection with a blank
    // deviceName falls through to the searching, empty or default text.
    val subtitle =
        when {
            connecting -> "正在连接到电视…"
            connected && !deviceName.isNullOrBlank() -> "正在投屏到 $deviceName"
            showSearching -> "正在搜索局域网设备…"
            devices.isEmpty() -> "附近没有可投屏设备"
            else -> "选择一台 DLNA 电视或盒子"
        }
    XfdmBottomSheet(
        visible = visible,
        onDismissRequest = onDismiss,
        title = "投屏",
        text = subtitle,
    ) {
        // The stop row needs both the connected flag and a non-null onStop, so a caller that
        // leaves onStop at its default never shows it.
        if (connected && onStop != null) {
            XfdmSheetActionRow(
                label = "停止投屏",
                iconRes = AppIcons.stop,
                tone = XfdmDialogTone.Danger,
                onClick = onStop,
                modifier = Modifier.testTag("play-cast-stop"),
            )
        }
        // These two never overlap: showSearching requires discovering and showEmptyRefresh
        // requires not discovering. The spinner disappears as soon as the first device shows up.
        if (showSearching) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = SpacingTokens.medium)
                    .testTag("play-cast-discovering"),
                contentAlignment = Alignment.Center,
            ) {
                XfdmLoadingAnimation(size = 56.dp)
            }
        } else if (showEmptyRefresh) {
            XfdmSheetActionRow(
                label = "重新搜索",
                iconRes = AppIcons.refresh,
                onClick = onRefresh,
                modifier = Modifier.testTag("play-cast-refresh"),
            )
        }
        devices.forEach { device ->
            XfdmSheetActionRow(
                label = device.name,
                onClick = {
                    // Selection is ignored while a connection is in progress.
                    if (!connecting) {
                        onSelect(device.id)
                    }
                },
                iconRes = AppIcons.device,
            )
        }
    }
}

/**
 * The BoxScope receiver is what allows matchParentSize on the root box.
 */
@Composable
fun BoxScope.CastRemoteShell(
    state: PlayUiState,
    castState: PlayCastUiState,
    chromeVisible: Boolean,
    isPictureInPicture: Boolean = false,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenCast: () -> Unit,
    onOpenEpisodes: () -> Unit,
    onPlayPrevious: () -> Unit,
    onPlayNext: () -> Unit,
    onTogglePlay: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onProgressSnapshot: (PlaybackProgressSnapshot) -> Unit,
    onPositionChanged: (Long) -> Unit,
    onPlaybackRuntimeChanged: (Boolean, Boolean) -> Unit,
) {
    val title = resolvePlayTitle(state)
    val episodeLabel = formatCurrentEpisode(state)
    // For example, "第3集" with device "Living Room" gives "第3集 · 正在投屏到 Living Room". A blank
    // episode label is filtered out, so no leading separator appears.
    val subtitle =
        listOf(
            episodeLabel,
            when {
                castState.connecting -> "正在投屏…"
                !castState.deviceName.isNullOrBlank() -> "正在投屏到 ${castState.deviceName}"
                else -> "正在投屏"
            },
        ).filter { it.isNotBlank() }.joinToString(" · ")
    val isPlaying = castState.playback == CastPlaybackStatus.Playing
    // A pending connection is reported as remote buffering, the same as a buffering remote player.
    val isRemoteBuffering =
        castState.connecting || castState.playback == CastPlaybackStatus.Buffering
    val coverUrl = state.detailPayload?.anime?.coverUrl
    // Takes the first positive value. For example, a cast duration of 0 and a local duration of
    // 1440000 give 1440000. If neither is positive, the result is 0.
    val durationMs =
        castState.durationMs?.takeIf { it > 0L }
            ?: state.progress?.durationMs?.takeIf { it > 0L }
            ?: 0L

    // Rebuilt on every recomposition and prefers the cast episode id over the local one.
    val progressSnapshot =
        PlaybackProgressSnapshot(
            episodeId = castState.episodeId ?: state.episodeId,
            positionMs = castState.positionMs,
            durationMs = durationMs,
            playerCode = state.playerCode,
            force = false,
        )
    // Lets the playback-keyed and one-time effects below read the newest snapshot instead of the
    // one captured when they started.
    val latestProgressSnapshot by rememberUpdatedState(progressSnapshot)

    // Restarts whenever the remote position, the resolved duration or the local episode changes.
    // The non-forced snapshot is sent even when the episodes differ.
    LaunchedEffect(
        castState.positionMs,
        durationMs,
        state.episodeId,
    ) {
        // Only report the remote position while the cast episode matches the local one.
        val castEpisodeId = castState.episodeId
        if (castEpisodeId == null || castEpisodeId == state.episodeId) {
            onPositionChanged(castState.positionMs)
        }
        onProgressSnapshot(progressSnapshot)
    }

    LaunchedEffect(castState.playback) {
        if (
            castState.playback == CastPlaybackStatus.Paused ||
            castState.playback == CastPlaybackStatus.Stopped
        ) {
            // Pausing or stopping sends the latest snapshot with force set to true, unlike the
            // routine position reports.
            onProgressSnapshot(latestProgressSnapshot.copy(force = true))
        }
    }

    // Keyed on Unit, so it is set up once. Its onDispose sends one last forced snapshot when the
    // shell leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            onProgressSnapshot(latestProgressSnapshot.copy(force = true))
        }
    }

    // Reports the pair together whenever either flag changes.
    LaunchedEffect(isPlaying, isRemoteBuffering) {
        onPlaybackRuntimeChanged(isPlaying, isRemoteBuffering)
    }

    Box(
        modifier =
            Modifier
                .matchParentSize()
                .testTag("play-cast-remote")
                .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // The cover appears only with a non-blank URL, at 0.35 alpha. The scrim box drawn after it
        // darkens it further.
        if (!coverUrl.isNullOrBlank()) {
            AsyncImage(
                model = coverUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = 0.35f,
            )
        }
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(AppTheme.colors.background.copy(alpha = 0.55f)),
        )
        // The chrome is hidden in picture-in-picture. The callbacks passed as empty lambdas make
        // those controls do nothing while casting, and castingActive marks the cast button as
        // active.
        PlayerChrome(
            chromeVisible && !isPictureInPicture,
            title,
            subtitle,
            castState.positionMs,
            durationMs,
            castState.positionMs,
            isPlaying,
            1f,
            false,
            VideoEnhancementStatus.Off,
            false,
            state.previousEpisode != null,
            state.nextEpisode != null,
            ChromeSelection.None,
            false,
            false,
            onBack,
            onOpenSettings,
            {},
            {},
            onOpenEpisodes,
            {},
            {},
            {},
            onPlayPrevious,
            onPlayNext,
            {},
            onTogglePlay,
            onSeekTo,
            castAvailable = true,
            onOpenCast = onOpenCast,
            castingActive = true,
        )
        // Drawn last, so the spinner sits centered above the chrome while connecting.
        if (castState.connecting) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = AppTheme.colors.primary,
            )
        }
    }
}

/** The anime title of the play page: the loaded detail's title, else the title the page opened with. */
fun resolvePlayTitle(state: PlayUiState): String =
    state.detailPayload?.anime?.title?.takeIf { it.isNotBlank() } ?: state.title

/** The current episode as "第N集" (whole numbers without a decimal); blank while it is unknown. */
fun formatCurrentEpisode(state: PlayUiState): String {
    val number = state.currentEpisode?.episodeNumber ?: return ""
    // For example, 12.0 gives "12" and 12.5 gives "12.5", producing "第12.5集".
    val text = if (number % 1.0 == 0.0) number.toLong().toString() else number.toString()
    return "第${text}集"
}
