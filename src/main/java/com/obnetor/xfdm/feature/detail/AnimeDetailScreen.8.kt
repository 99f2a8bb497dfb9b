/*
 * Routes the displayed detail state to one of five bodies. Each body sits inside a DetailScaffold
 * that gets the same hero height, peek height, back callback and retry callback. Only the Content
 * branch receives the episode, source, season, favorite, download, play and tab callbacks.
 */
package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.ButtonStyle
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.XfdmSheetActionRow
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import icons.AppIcons
import theme.AppTheme
import theme.ExtendedColors
import theme.SpacingTokens

// Picks the scaffold content for the currently displayed detail state.
@Composable
private fun DetailStateContent(
    heroHeight: Float,
    peekHeight: Float,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    uiState: DetailUiState,
    onPrimaryAction: () -> Unit,
    isRefreshing: Boolean,
    onEpisodeClick: (Any?) -> Unit,
    onSourceChange: (Any?) -> Unit,
    onSeasonChange: (Any?) -> Unit,
    onFavoriteChange: (Any?) -> Unit,
    onDownloadClick: (Any?) -> Unit,
    onPlayClick: () -> Unit,
    onTabSelect: (Any?) -> Unit,
    onReload: () -> Unit,
    errorDiagnostics: XfdmErrorDiagnostics,
    buttonStyle: ButtonStyle,
    displayed: DetailUiState
) {
    // Branching is on displayed rather than uiState, so the body shown follows displayed even when
    // the two differ; uiState is only forwarded to the Content body.
    when (displayed) {
        // Loading is matched by equality rather than with is, so it is a single value, not a
        // class; its body takes no parameters.
        DetailUiState.Loading -> DetailScaffold(heroHeight, peekHeight, onBack, onRetry) {
            DetailLoadingContent()
        }
        is DetailUiState.Content -> DetailScaffold(heroHeight, peekHeight, onBack, onRetry) {
            // Receives both uiState and the smart-cast displayed value; isRefreshing is passed
            // only here, so no other state gets refresh information from this function.
            DetailScaffoldContent(
                uiState,
                onPrimaryAction,
                heroHeight,
                displayed,
                isRefreshing,
                peekHeight,
                onEpisodeClick,
                onSourceChange,
                onSeasonChange,
                onFavoriteChange,
                onDownloadClick,
                onPlayClick,
                onTabSelect
            )
        }
        is DetailUiState.Unavailable -> DetailScaffold(heroHeight, peekHeight, onBack, onRetry) {
            // Unavailable passes nothing into its body, and unlike NotFound and Error it gets no
            // onReload callback.
            DetailUnavailableContent()
        }
        is DetailUiState.NotFound -> DetailScaffold(heroHeight, peekHeight, onBack, onRetry) {
            // NotFound hands its own state value and onReload to the body; onReload is a separate
            // callback from the onRetry given to the scaffold.
            NotFoundContent(displayed, onReload)
        }
        is DetailUiState.Error -> DetailScaffold(heroHeight, peekHeight, onBack, onRetry) {
            // Error is the only branch that uses errorDiagnostics and buttonStyle, passing them to
            // LoadStateContent along with the smart-cast Error value and onReload.
            LoadStateContent(errorDiagnostics, displayed, onReload, buttonStyle)
        }
    }
}
