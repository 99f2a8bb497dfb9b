/*
 * Provides two composables for the discover screen: a toast that animates in and out above the
 * bottom inset whenever a message is present, and a header that draws a near-opaque full-width
 * surface and passes its state and callbacks to discoverHeaderContent.
 */
package com.obnetor.xfdm.feature.discover

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.domain.model.discover.DiscoverSort
import discover.DiscoverAnime
import theme.MotionTokens

@Composable
fun DiscoverToast(
    message: String?,
    bottomInset: Dp,
    modifier: Modifier = Modifier
) {
    // Shown only while message is non-null; padding lifts it 104dp above the inset, so a 24dp
    // inset gives 128dp. It enters over 220ms and exits over 150ms, sliding from a third of its
    // own height below.
    AnimatedVisibility(
        visible = message != null,
        modifier = modifier.padding(bottom = 104.dp + bottomInset),
        enter = fadeIn(tween(220, easing = MotionTokens.easing)) +
            slideInVertically(tween(220, easing = MotionTokens.easing)) { it / 3 },
        exit = fadeOut(tween(150, easing = MotionTokens.easing)) +
            slideOutVertically(tween(150, easing = MotionTokens.easing)) { it / 3 }
    ) {
        // Content stays composed during the exit animation, so discoverToast can receive a null
        // message while fading out.
        discoverToast(message)
    }
}

@Composable
fun DiscoverHeader(
    uiState: DiscoverUiState,
    headerHeight: Float,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    isSearchActive: Boolean,
    onFormatSelected: (String) -> Unit,
    onResetFilters: () -> Unit,
    onSearchClick: () -> Unit,
    onSortSelected: (DiscoverSort) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("discover-header"),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        shadowElevation = 0.dp
    ) {
        // Arguments are passed by position in an order unlike this function's parameters, so they
        // must match discoverHeaderContent's own parameter order.
        discoverHeaderContent(
            headerHeight,
            uiState,
            onFormatSelected,
            onResetFilters,
            onSearchClick,
            onSortSelected,
            onBack,
            onRefresh,
            isSearchActive
        )
    }
}
