/*
 * Connects SeriesDetailViewModel to SeriesDetailScreen. It collects the UI state with lifecycle
 * awareness, starts loading for seriesId, and turns one-off effects into either the onPlay
 * callback or a toast. The toast text is kept in a remembered nullable string, which the screen
 * displays and clears through its dismiss callback. In the Error state, it also builds diagnostics
 * and a status entry that opens sharing.
 */
package com.obnetor.xfdm.feature.series

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorStatusEntry
import anime.detail.AnimePlaybackTarget

@Composable
fun SeriesDetailRoute(
    seriesId: Long,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SeriesDetailViewModel = hiltViewModel(),
    onOpenSeries: (Long) -> Unit = {},
    onPlay: (Long, AnimePlaybackTarget) -> Unit = { _, _ -> },
    onOpenShare: () -> Unit = {},
    contentPadding: PaddingValues? = null,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val toast = remember { mutableStateOf<String?>(null) }
    // Keyed on seriesId, so a new id cancels this effect and loads again, while recomposing with
    // the same id does not reload.
    LaunchedEffect(seriesId) {
        viewModel.loadSeries(seriesId)
    }
    // Keyed on Unit, so effects are collected once for the life of this composition, and a
    // seriesId change does not restart collection.
    LaunchedEffect(Unit) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is SeriesEffect.Play -> onPlay(effect.animeId, effect.target)
                is SeriesEffect.Message -> {
                    toast.updateToast(effect.text)
                }
            }
        }
    }
    // Both error helpers run only while the state is Error; in every other state diagnostics and
    // errorStyle are null.
    val errorDiagnostics = (state as? SeriesUiState.Error)?.let {
        rememberXfdmErrorDiagnostics(logTag = "series-error", streakCount = it.consecutiveFailures)
    }
    val errorAction = (state as? SeriesUiState.Error)?.let {
        rememberXfdmErrorStatusEntry(logTag = "series-error", onOpen = onOpenShare)
    }
    SeriesDetailScreen(
        state = state,
        toastMessage = toast.value,
        onToastDismiss = { toast.clearToast() },
        onBack = onBack,
        onRetry = viewModel::retry,
        onPlay = viewModel::playFirstSeason,
        onSeasonClick = onOpenSeries,
        onShare = { toast.updateToast("\u5206\u4eab\u529f\u80fd\u656c\u8bf7\u671f\u5f85") },
        diagnostics = errorDiagnostics,
        errorStyle = errorAction,
        modifier = modifier,
        contentPadding = contentPadding,
    )
}

private fun MutableState<String?>.clearToast() {
    updateToast(null)
}

private fun MutableState<String?>.updateToast(text: String?) {
    value = text
}
