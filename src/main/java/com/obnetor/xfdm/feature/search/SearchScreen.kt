package com.obnetor.xfdm.feature.search

import dravovex.OperationalAdMaterial
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation
import com.obnetor.xfdm.core.ui.component.XfdmSectionHeader
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

/** 搜索历史卡片，清空按钮放在同一行。 */
@Composable
private fun LazyItemScope.SearchHistorySection(
    uiState: SearchUiState,
    onItemClick: (String) -> Unit,
    onClear: () -> Unit,
    onItemSelect: (String) -> Unit,
) {
    // The clear action gets a null handler when history is empty, so it has nothing to run until
    // there is at least one entry.
    XfdmSectionHeader(
        title = "搜索历史",
        actionTitle = "清空",
        onActionClick = onClear.takeIf { uiState.history.isNotEmpty() },
        actionIcon = null,
        actionColor = MaterialTheme.colorScheme.primary,
    )
    if (uiState.history.isEmpty()) {
        Text(
            text = "暂无搜索历史",
            color = AppTheme.colors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier
                .padding(top = SpacingTokens.gapTiny()),
        )
    } else {
        SearchChipCloud {
            // Each chip passes the same query string to both click and select. The caller decides
            // how the two differ.
            uiState.history.forEach { item ->
                SearchHistoryChip(
                    query = item.query,
                    onClick = { onItemClick(item.query) },
                    onSelect = { onItemSelect(item.query) },
                )
            }
        }
    }
}

/** 搜索联想列表，底部留出覆盖层的高度。 */
@Composable
private fun SearchSuggestionContent(
    uiState: SearchUiState,
    bottomOverlayHeight: Dp,
    onChoiceSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .testTag("search-suggestion-list"),
        contentPadding = PaddingValues(
            start = SpacingTokens.pageHorizontal(),
            top = SpacingTokens.gapMedium(),
            end = SpacingTokens.pageHorizontal(),
            bottom = SpacingTokens.pageBottom() + bottomOverlayHeight,
        ),
    ) {
        item {
            Text(
                text = "键入搜索内容获取联想",
                color = AppTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // While suggesting, only a small gap is added below the hint. It also keeps the fallback
        // row hidden.
        if (uiState.isSuggesting) {
            item {
                Spacer(Modifier.height(SpacingTokens.gapTiny()))
            }
        }
        // The error row is placed above any suggestions rather than replacing them.
        if (uiState.suggestionError != null) {
            item {
                Text(
                    text = uiState.suggestionError,
                    color = AppTheme.colors.textPrimary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(vertical = SpacingTokens.gapSmall()),
                )
            }
        }

        // This fallback row appears only when nothing is loading, there is no error and there are
        // no suggestions. It shows the trimmed query but submits the untrimmed one.
        if (!uiState.isSuggesting && uiState.suggestions.isEmpty() && uiState.suggestionError == null) {
            item {
                Text(
                    text = "按搜索键查找「${uiState.query.trim()}」",
                    color = AppTheme.colors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.medium)
                        .debouncedClickableNoIndication { onChoiceSelect(uiState.query) }
                        .padding(vertical = SpacingTokens.gapMedium()),
                )
            }
        }

        // getSuggestionId must give a distinct key per suggestion, because LazyColumn throws on
        // duplicate keys.
        items(uiState.suggestions, key = ::getSuggestionId) { item ->
            Text(
                text = item.title,
                color = AppTheme.colors.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .debouncedClickableNoIndication { onChoiceSelect(item.title) }
                    .padding(vertical = SpacingTokens.gapMedium()),
            )
        }
    }
}

/** 收起键盘、清除焦点后提交搜索词。 */
private fun submitSearch(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    onSearch: (String) -> Unit,
    query: String,
) {
    // keyboardController may be null, and then only focus is cleared before the query is passed
    // on.
    keyboardController?.hide()
    focusManager.clearFocus()
    onSearch(query)
}

@Composable
private fun LazyItemScope.RecommendSection(
    uiState: SearchUiState,
    onItemClick: (String) -> Unit,
    onRefresh: () -> Unit,
) {
    XfdmSectionHeader(
        title = "随机推荐",
        actionTitle = "换一批",
        onActionClick = onRefresh,
        actionIcon = AppIcons.iconRefresh(),
        actionColor = MaterialTheme.colorScheme.primary,
    )
    // Loading wins over an error, and an error wins over the list. An empty recommendation list
    // still renders an empty chip cloud.
    when {
        uiState.isRandomLoading -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = SpacingTokens.gapLarge()),
                contentAlignment = Alignment.Center,
            ) {
                XfdmLoadingAnimation(size = 36.dp)
            }
        }

        uiState.randomError != null -> Text(
            text = uiState.randomError,
            color = AppTheme.colors.textPrimary,
            style = MaterialTheme.typography.bodySmall,
        )

        else -> SearchChipCloud {
            uiState.randomRecommendations.forEach { item ->
                SearchChip(
                    title = item.title,
                    onClick = { onItemClick(item.title) },
                )
            }
        }
    }
}

@Composable
private fun LazyItemScope.SearchAdBanner(
    material: OperationalAdMaterial,
    onOptionSelect: (OperationalAdMaterial) -> Unit,
) {
    // The whole material object is handed back on click, not just an id.
    searchAdBanner(
        material = material,
        onClick = { onOptionSelect(material) },
        modifier = Modifier.testTag("search-ad-banner"),
    )
}
