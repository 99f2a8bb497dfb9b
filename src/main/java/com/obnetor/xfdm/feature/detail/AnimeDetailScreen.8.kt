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
    // Every state is wrapped in the same scaffold, so back and retry stay available while loading
    // and on failure.
    when (displayed) {
        DetailUiState.Loading -> DetailScaffold(heroHeight, peekHeight, onBack, onRetry) {
            DetailLoadingContent()
        }
        is DetailUiState.Content -> DetailScaffold(heroHeight, peekHeight, onBack, onRetry) {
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
            DetailUnavailableContent()
        }
        is DetailUiState.NotFound -> DetailScaffold(heroHeight, peekHeight, onBack, onRetry) {
            NotFoundContent(displayed, onReload)
        }
        is DetailUiState.Error -> DetailScaffold(heroHeight, peekHeight, onBack, onRetry) {
            LoadStateContent(errorDiagnostics, displayed, onReload, buttonStyle)
        }
    }
}

@Composable
private fun DetailHiatusBadge(
    broadcastDate: Long?,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    Surface(
        modifier = modifier.testTag("anime-detail-hiatus-badge"),
        shape = MaterialTheme.shapes.extraSmall,
        color = colors.mediaElevated.copy(alpha = 0.68f),
        border = BorderStroke(0.8.dp, colors.danger.copy(alpha = 0.55f))
    ) {
        HiatusBadgeContent(
            broadcastDate = broadcastDate,
            colors = colors
        )
    }
}

@Composable
private fun HiatusBadgeContent(
    broadcastDate: Long?,
    colors: ExtendedColors
) {
    Text(
        text = formatBroadcastStatus(broadcastDate),
        modifier = Modifier.padding(
            horizontal = SpacingTokens.small,
            vertical = SpacingTokens.extraSmall
        ),
        style = MaterialTheme.typography.labelSmall,
        color = colors.danger,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun FavoriteStatusPickerSheet(
    visible: Boolean,
    status: FavoriteStatus?,
    onDismiss: () -> Unit,
    onSelect: (FavoriteStatus?) -> Unit
) = XfdmBottomSheet(
    visible = visible,
    onDismiss = onDismiss,
    title = "选择收藏频道",
    subtitle = "选择后会同步到你的收藏"
) {
    FavoriteStatusPickerContent(status, onSelect, this)
}

@Composable
private fun FavoriteStatusPickerContent(
    status: FavoriteStatus?,
    onSelect: (FavoriteStatus?) -> Unit,
    columnScope: ColumnScope
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        FavoriteStatusOptions().forEachIndexed { index, option ->
            val onClick = remember(onSelect, option) { { notifyFavoriteStatus(onSelect, option) } }
            ColumnItemContent(
                option = option,
                status = status,
                index = index,
                onClick = onClick
            )
        }
    }
}

@Composable
internal fun ColumnScope.ColumnItemContent(
    option: FavoriteStatus?,
    status: FavoriteStatus?,
    index: Int,
    onClick: () -> Unit
) {
    // The null option is the remove row, so it gets its own label instead of the "加入收藏" that the
    // extension gives null.
    val title = if (option == null) "取消收藏" else option.favoriteStatusLabel()
    // Only a non-null option matching the current status is checked, so the remove row never shows
    // a check even when nothing is favorited. The divider is left off the last row.
    XfdmSheetActionRow(
        title = title,
        onClick = onClick,
        trailingIcon = if (option != null && option == status) AppIcons.check else null,
        showDivider = index != FavoriteStatusOptions().lastIndex
    )
}

// Every status followed by a null entry that removes the favorite.
private fun FavoriteStatusOptions(): List<FavoriteStatus?> =
    buildList {
        // Order matters: the null remove entry must stay last so it sits at the bottom and takes
        // the divider-less slot.
        addAll(FavoriteStatus.entries)
        add(null)
    }

private fun FavoriteStatus?.favoriteStatusLabel(): String =
    when (this) {
        FavoriteStatus.WANT_TO_WATCH -> "想看"
        FavoriteStatus.WATCHING -> "在看"
        FavoriteStatus.COMPLETED -> "看完"
        null -> "加入收藏"
    }

/**
 * Whole values drop the trailing ".0", so 8.0 shows as "8" while 7.5 stays "7.5".
 */
private fun Double.formatDecimal(): String {
    return if (this % 1.0 == 0.0) {
        toInt().toString()
    } else {
        toString()
    }
}

/**
 * At 10,000 and above the count is shown in units of 万 (ten thousand): 20000 becomes "2万" and
 * 12345 becomes "1.2万", rounded to one decimal. Smaller values are printed unchanged.
 */
private fun Long.formatCount(): String =
    if (this >= 10_000L) {
        val count = this / 10_000.0
        val value = if (count % 1.0 == 0.0) {
            count.toInt().toString()
        } else {
            String.format("%.1f", count)
        }
        "${value}万"
    } else {
        toString()
    }

private fun MutableFloatState.setFloatState(value: Float) {
    floatValue = value
}

/**
 * Peek progress moves the layer right by up to 48dp and fades it slightly. At 0.5 it shifts 24dp
 * with alpha 0.94, and at 1 it shifts 48dp with alpha 0.88.
 */
private fun GraphicsLayerScope.applyPeekLayer(peekProgress: MutableFloatState) {
    translationX = peekProgress.floatValueOf() * 48.dp.toPx()
    alpha = 1f - (peekProgress.floatValueOf() * 0.12f)
}
