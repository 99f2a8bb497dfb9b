/*
 * Connects the anime detail screen to its ViewModel. It collects the ui, favorite and sign-in
 * flows in a lifecycle-aware way, loads either the requested id or a previously chosen season, and
 * passes a possibly masked state plus callbacks to AnimeDetailScreen. The chosen season survives
 * recreation in saveable state. The ViewModel is released when the route leaves composition.
 */
package com.obnetor.xfdm.feature.detail

import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.core.ui.component.ShareLinks
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorStatusEntry
import anime.detail.AnimePlaybackTarget
import anime.detail.RelatedComic
import kotlinx.coroutines.delay

/**
 * 详情页业务入口
 * 负责注入ViewModel、监听状态变化，并将状态渲染为无状态布局层
 */
@Composable
fun AnimeDetailRoute(
    animeId: Long,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: AnimeDetailViewModel = hiltViewModel(key = "anime-detail-$animeId"),
    onAnimeClick: (Long) -> Unit = {},
    onTagClick: (String) -> Unit = {},
    onEpisodeClick: (Long, AnimePlaybackTarget) -> Unit = { _, _ -> },
    onSeasonDetailsClick: (Long) -> Unit = {},
    onRelatedClick: (RelatedComic) -> Unit = {},
    onRetry: () -> Unit = {},
    contentPadding: PaddingValues? = null,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val isFavorite by viewModel.isFavorite.collectAsStateWithLifecycle()
    val isSignedIn by viewModel.isSignedIn.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on animeId, so a new id resets it to false. It turns true only when the entry effect
    // below finishes.
    var contentEntryReady by remember(animeId) { mutableStateOf(false) }
    // Null means the route's own animeId is shown. Otherwise it holds the id of another season the
    // user switched to.
    var selectedSeasonId by rememberSaveable(animeId) { mutableStateOf<Long?>(null) }
    // Content already held by the ViewModel is still shown as Loading until the entry delay ends,
    // so content never appears before that delay.
    val uiStateForView =
        if (uiState is AnimeDetailUiState.Content && !contentEntryReady) {
            AnimeDetailUiState.Loading
        } else {
            uiState
        }
    val onShareClick = {
        val sharedAnime = (uiState as? AnimeDetailUiState.Content)
            ?.payload
            ?.anime
        val shareTargetId = sharedAnime?.id ?: animeId
        val shareItemName = sharedAnime?.title
        if (!ShareLinks.tryShare(context, comicId = shareTargetId, itemName = shareItemName)) {
            // Shown only when tryShare returns false. Without Content, the share falls back to
            // animeId and a null title.
            Toast.makeText(context, "没有可用的分享应用", Toast.LENGTH_SHORT).show()
        }
    }
    LaunchedEffect(animeId) {
        contentEntryReady = false
        // Suspends until the next frame, so loading starts after the Loading state has been drawn.
        withFrameNanos { }
        // Restores a saved season, for example a route for 10 with a saved season of 12 loads 12.
        viewModel.load(selectedSeasonId ?: animeId)
        // 内容就绪前先以加载态展示，延迟后再切换为内容
        delay(220L)
        // Not reached if the effect is cancelled by a new animeId, so the flag stays false for the
        // new id.
        contentEntryReady = true
    }
    DisposableEffect(viewModel, animeId) {
        onDispose {
            // Also runs when the viewModel or animeId key changes, before the effect restarts.
            viewModel.release()
        }
    }
    // 仅在没有待切换季度时取当前展示的条目 id
    val displayedAnimeId = (uiState as? AnimeDetailUiState.Content)
        ?.takeIf { it.switchingToAnimeId == null }
        ?.payload
        ?.anime
        ?.id
    LaunchedEffect(displayedAnimeId) {
        if (displayedAnimeId != null) {
            // Route 10 showing 12 stores 12, and showing 10 stores null. A null displayed id keeps
            // the previous selection.
            selectedSeasonId = if (displayedAnimeId == animeId) null else displayedAnimeId
        }
    }
    val errorState = uiStateForView as? AnimeDetailUiState.Error
    val errorDiagnostics =
        errorState?.let {
            // Remembered only while the view shows an error, so the diagnostics state is dropped
            // once the error clears.
            rememberXfdmErrorDiagnostics(
                logTag = "anime-detail-error-$animeId",
                streakCount = it.consecutiveFailures,
            )
        }
    val errorStatusEntry =
        errorState?.let {
            rememberXfdmErrorStatusEntry(
                logTag = "anime-detail-error-$animeId",
                onOpen = onRetry,
            )
        }

    // Retry, refresh, season switching and favorites go straight to the ViewModel, while
    // navigation goes to the caller.
    AnimeDetailScreen(
        uiState = uiStateForView,
        modifier = modifier,
        onBackClick = onBack,
        onShareClick = onShareClick,
        onRetry = viewModel::retry,
        onRefresh = viewModel::refresh,
        onAnimeClick = onAnimeClick,
        onSeasonClick = viewModel::switchSeason,
        onTagClick = onTagClick,
        onEpisodeClick = { target: AnimePlaybackTarget ->
            if (displayedAnimeId != null) {
                // Clicks are ignored while a season switch is pending or no content is shown.
                onEpisodeClick(displayedAnimeId, target)
            }
        },
        onFavoriteClick = viewModel::setFavoriteStatus,
        isFavorite = isFavorite,
        isSignedIn = isSignedIn,
        onSeasonDetailsClick = {
            if (displayedAnimeId != null) {
                onSeasonDetailsClick(displayedAnimeId)
            }
        },
        onRelatedClick = onRelatedClick,
        errorDiagnostics = errorDiagnostics,
        errorStatusEntry = errorStatusEntry,
        contentPadding = contentPadding,
    )
}
