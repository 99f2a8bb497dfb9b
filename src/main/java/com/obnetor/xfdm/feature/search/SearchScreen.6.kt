package com.obnetor.xfdm.feature.search

import dravovex.OperationalAdMaterial
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import theme.MotionTokens
import theme.SpacingTokens
import kotlin.coroutines.cancellation.CancellationException

/**
 * The search screen: lays out the search top bar, the browse, suggestion or
 * result area, the toast and the predictive-back handling.
 */
@Composable
fun SearchScreen(
    state: SearchUiState,
    hasGatedMatch: Boolean = false,
    operationalAd: OperationalAdMaterial? = null,
    modifier: Modifier = Modifier,
    onQueryChanged: (String) -> Unit = {},
    onSubmitSearch: (String) -> Unit = {},
    onClearQuery: () -> Unit = {},
    onBack: () -> Unit = {},
    onClearHistory: () -> Unit = {},
    onHistoryClick: (String) -> Unit = {},
    onRecommendationClick: () -> Unit = {},
    onResultClick: (Long) -> Unit = {},
    onHistoryRemoved: (String) -> Unit = {},
    onRetry: () -> Unit = {},
    onLoadMore: () -> Unit = {},
    onConsumeToast: () -> Unit = {},
    contentPadding: PaddingValues? = null,
) {
    // With no padding passed, the safe-drawing insets are used for the top bar and bottom spacing.
    val resolvedPadding = contentPadding ?: WindowInsets.safeDrawing.asPaddingValues()
    val topPadding = resolvedPadding.calculateTopPadding()
    val bottomPadding = resolvedPadding.calculateBottomPadding()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Back first clears an active search before leaving the screen.
    val shouldResetSearchOnBack = !(state.query.isBlank() && state.committedQuery == null)

    fun submitSearchAndHideKeyboard(query: String) {
        keyboardController?.hide()
        focusManager.clearFocus()
        onSubmitSearch(query)
    }

    var predictiveBackProgress by remember { mutableFloatStateOf(0f) }
    val animatedProgress by animateFloatAsState(
        targetValue = predictiveBackProgress,
        animationSpec = tween(150, easing = MotionTokens.easing),
        label = "search-predictive-back-progress"
    )

    // Always enabled, so system back never bypasses the reset-first rule.
    PredictiveBackHandler(enabled = true) { backEvents ->
        try {
            // Progress is tracked only when back will leave the screen; a back that just resets
            // the search leaves the screen unscaled.
            backEvents.collect { event ->
                if (!shouldResetSearchOnBack) predictiveBackProgress = event.progress
            }
            // Runs once the gesture is committed, using the same rule as the top bar's back
            // button.
            if (shouldResetSearchOnBack) {
                onClearQuery()
            } else {
                onBack()
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled gesture neither clears the query nor leaves the screen; only
            // a completed gesture reaches the branch above.
            throw e
        } finally {
            // Reset on both commit and cancel, so the shrink animates back to full size over 150
            // ms.
            predictiveBackProgress = 0f
        }
    }

    // Keyed on the message, so a new message restarts the 1.7 s timer; setting the same value
    // again does not relaunch it.
    LaunchedEffect(state.toastMessage) {
        if (state.toastMessage != null) {
            delay(1700)
            onConsumeToast()
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer {
                val maxShift = 55
                // At full progress the screen is scaled to 0.9 and shifted 55 px on each axis; at
                // 0.5 it is 0.95 and 27.5 px.
                scaleX = 1f - animatedProgress * 0.1f
                scaleY = 1f - animatedProgress * 0.1f
                shape = RoundedCornerShape(32.dp)
                clip = true
                translationX = maxShift * animatedProgress
                translationY = maxShift * animatedProgress
            }
            .background(MaterialTheme.colorScheme.background)
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        ) {
    SearchTopBar(
        state.query,
        topPadding,
        onQueryChanged,
        { submitSearchAndHideKeyboard(state.query) },
        onClearQuery,
        { if (shouldResetSearchOnBack) onClearQuery() else onBack() },
        Modifier.testTag("search-top-bar"),
    )
    // Browse content shows only with nothing typed and nothing committed. Typing without a
    // committed query shows suggestions. A committed query shows results even if the field is
    // cleared.
    if (state.query.isBlank() && state.committedQuery == null) {
        SearchBrowseContent(
            state,
            operationalAd,
            bottomPadding,
            ::submitSearchAndHideKeyboard,
            onHistoryClick,
            onClearHistory,
            onRecommendationClick,
            onHistoryRemoved,
            Modifier.weight(1f),
        )
    } else if (state.committedQuery == null) {
        SuggestionList(
            state,
            bottomPadding,
            ::submitSearchAndHideKeyboard,
            Modifier.weight(1f),
        )
    } else {
        SearchResultContent(
            state,
            hasGatedMatch,
            bottomPadding,
            onResultClick,
            onRetry,
            onLoadMore,
            Modifier.weight(1f),
        )
    }
}
    // Toast floats over the content, lifted above the bottom inset.
    SearchToast(
        state.toastMessage,
        Modifier.align(Alignment.BottomCenter).padding(bottom = bottomPadding + SpacingTokens.base),
    )
}
}
