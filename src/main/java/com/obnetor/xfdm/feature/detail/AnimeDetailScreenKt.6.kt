package com.obnetor.xfdm.feature.detail

import androidx.activity.BackEventCompat
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.ErrorViewStyle
import com.obnetor.xfdm.core.ui.component.NetworkEntryPoint
import com.obnetor.xfdm.core.ui.component.XfdmStateFade
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import kotlinx.coroutines.flow.Flow
import theme.AppColors
import anime.detail.AnimePlaybackTarget
import anime.detail.RelatedComic

@Composable
fun AnimeDetailScreen(
    state: AnimeDetailUiState,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onPlay: () -> Unit = {},
    onDownload: () -> Unit = {},
    onShare: () -> Unit = {},
    onSeek: (Long) -> Unit = {},
    onSeekUnit: (Long) -> Unit = {},
    onSearch: (String) -> Unit = {},
    onEvent: (AnimePlaybackTarget) -> Unit = {},
    onFavorite: (FavoriteStatus) -> Unit = {},
    showBanner: Boolean = false,
    onRetry: () -> Unit = {},
    onItemSelected: (RelatedComic) -> Unit = {},
    entryPoint: NetworkEntryPoint? = null,
    errorStyle: ErrorViewStyle? = null,
    contentPadding: PaddingValues? = null,
) {
    // A null contentPadding falls back to the safe-drawing insets, so the content clears the
    // system bars and cutouts.
    val resolvedContentPadding = contentPadding ?: WindowInsets.safeDrawing.asPaddingValues()
    val topPadding = resolvedContentPadding.calculateTopPadding()
    val bottomPadding = resolvedContentPadding.calculateBottomPadding()

    // Held only with remember, so it is not saved across configuration changes. It starts at 0
    // again, which means no peek.
    val backProgress = remember { mutableFloatStateOf(0f) }

    // Track the predictive back gesture; the progress is reset when the gesture ends or is cancelled.
    PredictiveBackHandler(enabled = true) { progressFlow: Flow<BackEventCompat> ->
        try {
            // Suspends until the gesture is committed (the flow completes) or cancelled (collect
            // throws CancellationException).
            progressFlow.collect { backEvent ->
                backProgress.setBackProgress(backEvent.progress)
            }
            // Reached only on commit. A cancelled gesture throws past this line, so onBack is
            // skipped.
            onBack()
        } finally {
            // Runs on both commit and cancel, so the content never stays scaled or shifted.
            backProgress.setBackProgress(0f)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer { backProgress.applyPeekLayer(this) }
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        XfdmStateFade(
            state = state,
            onContent = { detailState ->
                animeDetailContent(
                    topPadding, bottomPadding,
                    onBack,
                    onPlay,
                    state,
                    onShare,
                    showBanner,
                    onSeek,
                    onSeekUnit,
                    onSearch,
                    onEvent,
                    onFavorite,
                    onRetry,
                    onItemSelected,
                    onDownload,
                    entryPoint,
                    errorStyle,
                    detailState
                )
            }
        )
    }
}

private val TextShadow: Shadow = Shadow(
    color = AppColors.palette().shadowBase().copy(alpha = 0.55f),
    offset = Offset(0f, 2f),
    blurRadius = 12f,
)

private val ContentMaxWidth: Dp = 760.dp
private val PosterWidth: Dp = 112.dp
private val ContentTopInset: Dp = 44.dp

private fun MutableFloatState.setBackProgress(value: Float) {
    floatValue = value
}

/**
 * Reads floatValue inside the graphicsLayer block, so each progress change only redraws the layer
 * and does not recompose the Box.
 */
private fun MutableFloatState.applyPeekLayer(scope: GraphicsLayerScope) {
    val progress = floatValue
    // Progress runs from 0 to 1. At 0.5 the scale is 0.96, the shift is -20 px and the shadow is
    // 12; at 1 they are 0.92, -40 px and 24.
    val scale = 1f - progress * 0.08f
    val translation = progress * -40f
    val elevation = 24f * progress

    scope.scaleX = scale
    scope.scaleY = scale
    scope.translationX = translation
    scope.shadowElevation = elevation

}
