/*
 * Draws the search screen in Compose and picks one of three content areas from SearchUiState under
 * a shared top bar. The browse area shows history, random recommendations and an ad, the
 * suggestion list appears while typing, and the result list appears once a query is committed. The
 * state is only read here: query edits, submissions, history deletions, retries and toast
 * dismissal all leave through callback lambdas, and the caller must send back new state.
 * Submitting hides the keyboard and clears focus before the search callback runs. The back gesture
 * and the cancel text first clear an active query, and only when nothing is typed or committed do
 * they leave the screen, with a predictive-back shrink in that case only.
 */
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
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import app.anime.SearchSuggestion
import theme.MotionTokens
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import io.github.alexzhirkevich.cupertino.icons.CupertinoIcons
import io.github.alexzhirkevich.cupertino.icons.outlined.ChevronLeft
import io.github.alexzhirkevich.cupertino.icons.outlined.MagnifyingGlass
import io.github.alexzhirkevich.cupertino.icons.outlined.XmarkCircleFill
import kotlin.Pair
import kotlin.Unit
import kotlin.collections.listOf
import kotlin.text.firstOrNull
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import app.anime.SearchAnimeCard
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.Button

/** 搜索历史卡片，清空按钮放在同一行。 */
@Composable
internal fun LazyItemScope.SearchHistorySection(
    uiState: SearchUiState,
    onItemClick: (String) -> Unit,
    onClear: () -> Unit,
    onItemSelect: (String) -> Unit,
) {
    // takeIf hands the header a null action while history is empty, so the clear callback is only
    // passed along when there is something to clear.
    XfdmSectionHeader(
        title = "搜索历史",
        actionLabel = "清空",
        onActionClick = onClear.takeIf { uiState.history.isNotEmpty() },
        iconRes = null,
        color = MaterialTheme.colorScheme.primary,
    )
    // An empty history shows one hint line in place of the chip cloud.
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
            // Tapping a chip reports its query through onItemClick, and its delete button reports
            // the same query string through onItemSelect. The caller tells the two actions apart
            // only by which callback fires.
            uiState.history.forEach { item ->
                SearchHistoryChip(
                    query = item.query,
                    onClick = { onItemClick(item.query) },
                    onDelete = { onItemSelect(item.query) },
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
    // The bottom padding is the page bottom spacing plus bottomOverlayHeight, so the last row can
    // scroll clear of whatever covers the bottom edge. For example, if pageBottom() were 16dp and
    // the overlay 34dp, the list would end 50dp above the edge.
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
        // This hint is always the first item, whatever the loading, error or suggestion state.
        item {
            Text(
                text = "键入搜索内容获取联想",
                color = AppTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // While suggestions are loading, only a small spacer is added; this list draws no loading
        // indicator.
        if (uiState.isSuggesting) {
            item {
                Spacer(Modifier.height(SpacingTokens.gapTiny()))
            }
        }
        // The error text sits above any suggestions and does not hide them.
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

        // The direct-search row appears only when loading has finished, there is no error and
        // there are no suggestions. It displays the trimmed query but submits uiState.query as
        // typed, so "  abc " shows as abc and is sent with its spaces.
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

        // Rows are keyed by suggestion id so they keep their identity across list updates, and
        // LazyColumn rejects duplicate keys. A tap submits the title, not the id, as the new
        // search text.
        items(uiState.suggestions, key = { it.id }) { item ->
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
    // keyboardController is null when no keyboard controller is available, and then only focus is
    // cleared. Both steps run before onSearch, so the field has already given up focus when the
    // caller reacts.
    keyboardController?.hide()
    focusManager.clearFocus()
    onSearch(query)
}

/**
 * Shows the random-recommendation header with an always-available refresh action, then a spinner,
 * an error line or the recommendation chips.
 */
@Composable
internal fun LazyItemScope.RecommendSection(
    uiState: SearchUiState,
    onItemClick: (String) -> Unit,
    onRefresh: () -> Unit,
) {
    XfdmSectionHeader(
        title = "随机推荐",
        actionLabel = "换一批",
        onActionClick = onRefresh,
        iconRes = AppIcons.iconRefresh(),
        color = MaterialTheme.colorScheme.primary,
    )
    // The branch order gives loading priority over errors: if isRandomLoading is true and
    // randomError is also set, only the spinner shows.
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

        // An error replaces the chip cloud entirely, so old recommendations are not shown next to
        // it.
        uiState.randomError != null -> Text(
            text = uiState.randomError,
            color = AppTheme.colors.textPrimary,
            style = MaterialTheme.typography.bodySmall,
        )

        else -> SearchChipCloud {
            // A recommendation tap passes its title as a string, the same way a history chip
            // passes its query.
            uiState.randomRecommendations.forEach { item ->
                SearchChip(
                    label = item.title,
                    onClick = { onItemClick(item.title) },
                )
            }
        }
    }
}

/**
 * Adapts the ad banner to this scope by turning the material-taking callback into a no-argument
 * click and adding a test tag.
 */
@Composable
internal fun LazyItemScope.SearchAdBanner(
    material: OperationalAdMaterial,
    onOptionSelect: (OperationalAdMaterial) -> Unit,
) {
    // This is not a recursive call: the named onClick and modifier arguments resolve it to another
    // SearchAdBanner overload.
    SearchAdBanner(
        material = material,
        onClick = { onOptionSelect(material) },
        modifier = Modifier.testTag("search-ad-banner"),
    )
}

/**
 * A pill-shaped chip with a single label, shared by the history and recommendation clouds.
 */
@Composable
internal fun SearchChip(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The test tag embeds the label, so two chips with the same label share one tag.
    Surface(
        onClick = onClick,
        modifier = modifier.testTag("search-chip-$label"),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(0.7.dp, AppTheme.colors.outline),
    ) {
        Row(
            modifier = Modifier.padding(
                start = SpacingTokens.small(),
                top = 7.dp,
                end = SpacingTokens.small(),
                bottom = 7.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium()),
        ) {
            // The label is capped at 180dp on one line, and longer titles end in an ellipsis
            // instead of widening the chip.
            Text(
                text = label,
                modifier = Modifier.widthIn(max = 180.dp),
                style = MaterialTheme.typography.labelMedium,
                color = AppTheme.colors.secondaryText,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A suggestion row with a search icon, the title and an optional year-and-score line.
 */
@Composable
internal fun SearchSuggestionRow(
    suggestion: SearchSuggestion,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clip comes before the clickable so the click indication follows the rounded shape. Padding
    // comes after it, so the padded area is also part of the touch target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .debouncedClickable(intervalMillis = 200L, onClick = onClick)
            .padding(vertical = SpacingTokens.small()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small()),
    ) {
        Icon(
            painter = painterResource(AppIcons.searchIcon()),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = AppTheme.colors.iconTint,
        )
        // weight(1f) gives the text column the width left after the 18dp icon, which lets the
        // one-line ellipsis take effect.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = suggestion.title,
                style = MaterialTheme.typography.bodyMedium,
                color = AppTheme.colors.primaryText,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only non-null parts are joined. Year 2019 with a score gives "2019 · 评分 " plus
            // formatScore's output, year alone gives "2019", and neither gives an empty string,
            // which skips the line.
            val meta = listOfNotNull(
                suggestion.releaseYear?.toString(),
                suggestion.bangumiScore?.let { "评分 ${formatScore(it)}" },
            ).joinToString(" · ")
            if (meta.isNotEmpty()) {
                Text(
                    text = meta,
                    style = MaterialTheme.typography.bodySmall,
                    color = AppTheme.colors.iconTint,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * A toast that slides and fades in whenever message is non-null and slides out when it becomes
 * null.
 */
@Composable
internal fun SearchToast(
    message: String?,
    modifier: Modifier = Modifier,
) {
    // Entry takes 220ms and starts half the toast's height lower. Exit takes 150ms, and its fade
    // uses tween's default easing rather than MotionTokens.
    androidx.compose.animation.AnimatedVisibility(
        visible = message != null,
        modifier = modifier,
        enter = androidx.compose.animation.slideInVertically(
            animationSpec = tween(220, easing = MotionTokens.easing()),
            initialOffsetY = { it / 2 },
        ) + androidx.compose.animation.fadeIn(
            animationSpec = tween(220, easing = MotionTokens.easing()),
        ),
        exit = androidx.compose.animation.slideOutVertically(
            animationSpec = tween(150, easing = MotionTokens.easing()),
            targetOffsetY = { it / 2 },
        ) + androidx.compose.animation.fadeOut(
            animationSpec = tween(150),
        ),
    ) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
            shadowElevation = 4.dp,
        ) {
            // AnimatedVisibility keeps drawing the content during the exit animation, when message
            // is already null. orEmpty turns that into an empty text, so the toast empties as it
            // slides away.
            Text(
                text = message.orEmpty(),
                modifier = Modifier.padding(SpacingTokens.medium()),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Lays out chips left to right and wraps them onto new lines, with chipGap between chips and
 * between lines.
 */
@Composable
private fun SearchChipCloud(content: @Composable () -> Unit) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.chipGap()),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.chipGap())
    ) { content() }
}

/**
 * A placeholder cover built from the title when no image is drawn.
 */
@Composable
internal fun SearchCoverFallback(title: String) {
    val appColors = AppTheme.colors
    // Gradient hues are derived from the title so each title keeps its own colours.
    val (hue1, hue2) = coverHues(title)
    // Two backgrounds are layered. The first is a linear gradient between the title's two hues at
    // fixed saturation and brightness; the second is a radial highlight of onMedia at 26% alpha
    // that fades to transparent within a 260px radius of the box centre.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        Color.hsv(hue1, 0.62f, 0.72f),
                        Color.hsv(hue2, 0.58f, 0.44f)
                    )
                )
            )
            .background(
                Brush.radialGradient(
                    listOf(
                        appColors.onMedia.copy(alpha = 0.26f),
                        Color.Transparent
                    ),
                    radius = 260f
                )
            )
    ) {
        // The title's first character is drawn as a large watermark at 18% alpha in the bottom-end
        // corner. An empty title yields an empty text.
        Text(
            text = title.firstOrNull()?.toString().orEmpty(),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = SpacingTokens.coverPadding(), bottom = 0.dp),
            color = appColors.onMedia.copy(alpha = 0.18f),
            fontSize = 72.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 72.sp
        )
    }
}

/**
 * Two centred lines shown when a committed search returns no results.
 */
@Composable
private fun SearchEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                vertical = SpacingTokens.emptyStateTop()
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "没有找到相关番剧",
            color = AppTheme.colors.text2,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            "换个关键词试试",
            modifier = Modifier.padding(top = SpacingTokens.emptyHintTop()),
            color = AppTheme.colors.text4,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * A flat, square-cornered text button. isFilled switches it from onSurface text to a
 * primary-coloured container.
 */
@Composable
private fun SquareButton(
    label: String,
    isFilled: Boolean = false,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The shape is set to zero corner radius both in the clip and in the button's own shape, so
    // neither the background nor the ripple is rounded.
    TextButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .height(SpacingTokens.headerHeight())
            .clip(RoundedCornerShape(0.dp)),
        shape = RoundedCornerShape(0.dp),
        colors = if (isFilled) {
            ButtonDefaults.textButtonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            )
        } else {
            ButtonDefaults.textButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurface
            )
        },
        contentPadding = PaddingValues(horizontal = SpacingTokens.screenPadding)
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The top row: back button, rounded query field with an optional clear button, and the cancel
 * text.
 */
@Composable
private fun SearchTopBar(
    topInset: Dp,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    onClearQuery: () -> Unit,
) {
    // topInset is added to the top padding so the row sits below the status bar or the given
    // inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = SpacingTokens.itemGap,
                top = topInset + SpacingTokens.fieldPadding,
                end = SpacingTokens.edgePadding,
                bottom = SpacingTokens.itemGap,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
    ) {
        // Both the back icon and the cancel text call the same onBack, so they behave the same.
        IconButton(
            onClick = onBack,
            modifier = Modifier.size(40.dp),
        ) {
            SearchScreenLambdas.backIconLambda()
        }
        // weight(1f) lets the field take all the width left between the back button and the cancel
        // text.
        Surface(
            modifier = Modifier
                .weight(1f)
                .height(42.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant,
            border = BorderStroke(0.7.dp, AppTheme.colors.border),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = SpacingTokens.fieldPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
            ) {
                Icon(
                    painter = painterResource(AppIcons.search()),
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = AppTheme.colors.textSecondary,
                )
                // The field is a single line with the IME Search action, so the keyboard's search
                // key calls onSearch. The decoration box draws the placeholder behind the input.
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("search-query-input"),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                    singleLine = true,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    decorationBox = { innerTextField ->
                        SearchTextFieldContainer(query, innerTextField)
                    },
                )
                // Clear button only shows while there is text to clear
                if (query.isNotEmpty()) {
                    // The clear button is a 20dp circle whose clicks pass through a 150ms
                    // debounced clickable.
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(AppTheme.colors.border)
                            .debouncedClickable(intervalMillis = 150L, onClick = onClearQuery),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(AppIcons.close()),
                            contentDescription = "清空搜索词",
                            modifier = Modifier.size(14.dp),
                            tint = AppTheme.colors.textSecondary,
                        )
                    }
                }
            }
        }
        // The cancel text takes the onBack passed in; in SearchScreen that lambda first clears an
        // active query.
        Text(
            text = "取消",
            modifier = Modifier.debouncedClickable(intervalMillis = 150L, onClick = onBack),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * A history chip with its own delete button next to it.
 */
@Composable
fun SearchHistoryChip(
    query: String,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    // The delete button is a separate 30dp circle beside the chip, not inside it, so tapping the
    // chip never triggers a delete.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.chipGap),
    ) {
        SearchChip(label = query, onClick = onClick)
        // The tag embeds the query, so each entry's delete button can be found by its text.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .debouncedClickable(intervalMillis = 150L, onClick = onDelete)
                .testTag("search-chip-delete-$query"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(AppIcons.close()),
                contentDescription = "删除 $query",
                modifier = Modifier.size(14.dp),
                tint = AppTheme.colors.textSecondary,
            )
        }
    }
}

/**
 * The list of committed-search results, with a count or error header, an optional gated-content
 * banner, and then a loading, retry, empty or result body.
 */
@Composable
internal fun SearchResultContent(
    state: SearchUiState,
    gatedBannerEnabled: Boolean,
    topInset: Dp,
    onItemClick: (Long) -> Unit,
    onRetry: () -> Unit,
    onGatedClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The parameter named topInset is added to the bottom content padding, and SearchScreen passes
    // its bottom inset there.
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .testTag("search-results-list"),
        contentPadding = PaddingValues(
            start = SpacingTokens.gutter,
            top = SpacingTokens.sectionGap,
            end = SpacingTokens.gutter,
            bottom = topInset + SpacingTokens.listBottom,
        ),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.gutter),
    ) {
        item {
            // An error takes the header's place. Otherwise resultTotal is shown, so 42 gives "找到
            // 42 个结果", which can differ from the number of rows loaded.
            val text = state.searchError ?: "找到 ${state.resultTotal} 个结果"
            Text(
                text,
                modifier = Modifier.padding(bottom = SpacingTokens.headerGap),
                color = AppTheme.colors.text3,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        // The gated banner appears only after a search has finished without error, so it never
        // sits above a spinner or a retry prompt.
        if (state.hasGatedMatch && !state.isSearching && state.searchError == null) {
            item {
                // animateItem animates the surrounding rows when the banner appears or disappears.
                GatedSearchBanner(
                    isLoggedIn = gatedBannerEnabled,
                    onClick = onGatedClick,
                    modifier = Modifier.animateItem(),
                )
            }
        }
        when {
            // Priority runs searching, then error, then empty, then results. Results already in
            // state are hidden while a new search runs.
            state.isSearching -> {
                item { XfdmLoadingAnimation() }
            }

            state.searchError != null -> {
                item {
                    SearchRetryState(onRetry = onRetry)
                }
            }

            // Result rows are keyed by id, which must be unique, and a click reports that id
            // rather than the item.
            state.results.isEmpty() -> {
                item { SearchEmptyState() }
            }

            else -> items(state.results, key = { it.id }) { item ->
                SearchResultListItem(item = item, onClick = { onItemClick(item.id) })
            }
        }
    }
}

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
    // When no padding is given, the safe-drawing insets are used, covering system bars and display
    // cutouts.
    val resolvedPadding = contentPadding ?: WindowInsets.safeDrawing.asPaddingValues()
    val topPadding = resolvedPadding.calculateTopPadding()
    val bottomPadding = resolvedPadding.calculateBottomPadding()
    // The focus manager and keyboard controller are captured here for the local submit function
    // below.
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Back first clears an active search before leaving the screen.
    val shouldResetSearchOnBack = !(state.query.isBlank() && state.committedQuery == null)

    // Passed as a function reference to both the browse and the suggestion content, so every
    // submission hides the keyboard and clears focus first.
    fun submitSearchAndHideKeyboard(query: String) {
        keyboardController?.hide()
        focusManager.clearFocus()
        onSubmitSearch(query)
    }

    // Holds the raw gesture progress from 0 to 1. animatedProgress smooths it over 150ms so the
    // shrink follows the finger without jumps.
    var predictiveBackProgress by remember { mutableFloatStateOf(0f) }
    val animatedProgress by animateFloatAsState(
        targetValue = predictiveBackProgress,
        animationSpec = tween(150, easing = MotionTokens.easing),
        label = "search-predictive-back-progress"
    )

    // The handler is always enabled, so every system back on this screen comes here instead of to
    // the navigation stack.
    PredictiveBackHandler(enabled = true) { backEvents ->
        try {
            // Progress is tracked only when the gesture will leave the screen; clearing a query
            // happens without the shrink effect.
            backEvents.collect { event ->
                if (!shouldResetSearchOnBack) predictiveBackProgress = event.progress
            }
            // This is reached only when the gesture completes. The same rule as the cancel text
            // applies: clear an active query first, otherwise go back.
            if (shouldResetSearchOnBack) {
                onClearQuery()
            } else {
                onBack()
            }
        } catch (e: CancellationException) {
            // A cancelled gesture ends collect with CancellationException, which is rethrown so
            // neither callback runs.
            throw e
        } finally {
            // Progress is reset after a commit and after a cancel, so the screen springs back to
            // full size.
            predictiveBackProgress = 0f
        }
    }

    // Keyed on the message, so a new message restarts the 1700ms timer. A message that changes
    // sooner cancels the old wait, and only the latest is consumed. Null does nothing.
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
                // At progress 0.5 the screen scales to 0.95 and moves 27.5px right and down. The
                // rounded-corner clip is applied at every progress, including 0.
                val maxShift = 55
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
    // The Column stacks the top bar above the weighted content, which fills the remaining height.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        ) {
    // The cancel text follows the same clear-first rule as the back gesture.
    SearchTopBar(
        topInset = topPadding,
        onBack = { if (shouldResetSearchOnBack) onClearQuery() else onBack() },
        onSearch = { submitSearchAndHideKeyboard(state.query) },
        query = state.query,
        onQueryChange = onQueryChanged,
        onClearQuery = onClearQuery,
    )
    // A blank query with nothing committed shows browse content, and a typed but uncommitted query
    // shows suggestions. Once committedQuery is set, results show even if the field is edited:
    // typing "abd" after committing "abc" keeps the result list.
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
        SearchSuggestionContent(
            state,
            bottomPadding,
            ::submitSearchAndHideKeyboard,
            Modifier.weight(1f),
        )
    } else {
        // Arguments are positional, so their order has to track SearchResultContent's parameter
        // list exactly.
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

// Banner telling the user that some matches are gated behind login or the exam.
// Wide layouts put the button beside the text, narrow ones below it.
@Composable
private fun GatedSearchBanner(
    isLoggedIn: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A translucent primary-container card with a faint primary border.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("search-gated-banner"),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.38f),
        border = BorderStroke(
            width = 1.dp,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.24f),
        ),
    ) {
        // maxWidth is measured inside the padding. A 600dp-wide banner whose inner width stays at
        // or above 520dp puts the button beside the text, while a 400dp one stacks them.
        BoxWithConstraints(
            modifier = Modifier.padding(SpacingTokens.bannerPadding()),
        ) {
            // The title, subtitle and button text all switch together on isLoggedIn, which
            // SearchResultContent fills from gatedBannerEnabled.
            val title = if (isLoggedIn) {
                "还有部分匹配内容位于贤者专区"
            } else {
                "登录后可查看贤者专区的匹配内容"
            }
            val subtitle = if (isLoggedIn) {
                "完成综合考试后即可搜索和观看。"
            } else {
                "登录账号后可参加综合考试并解锁。"
            }
            val buttonText = if (isLoggedIn) "去完成答题" else "去登录"

            if (maxWidth >= 520.dp) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(
                        SpacingTokens.rowSpacing(),
                    ),
                ) {
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        bannerTitleRow(t = title, s = subtitle)
                    }
                    // The wide layout puts the button after the weighted text box, so the text
                    // takes all the width the button leaves.
                    Button(
                        onClick = onClick,
                        shape = CircleShape,
                        modifier = Modifier.height(48.dp),
                    ) {
                        buttonLabel(text = buttonText)
                    }
                }
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(
                        SpacingTokens.columnSpacing(),
                    ),
                    horizontalAlignment = Alignment.Start,
                ) {
                    bannerTitleRow(t = title, s = subtitle)
                    // In the narrow layout the button sits below the text, aligned to the end, and
                    // its label goes through secondaryButtonLabel rather than buttonLabel.
                    Button(
                        onClick = onClick,
                        shape = CircleShape,
                        modifier = Modifier
                            .height(48.dp)
                            .align(Alignment.End),
                    ) {
                        secondaryButtonLabel(text = buttonText)
                    }
                }
            }
        }
    }
}

/** The field's decoration: a hint while the query is empty, then the text field itself. */
@Composable
private fun SearchTextFieldContainer(query: String, innerTextField: @Composable () -> Unit) {
    // The hint is drawn before the inner field so the field sits on top. The hint hides as soon as
    // the query has any character, including a space.
    Box(contentAlignment = Alignment.CenterStart) {
        if (query.isEmpty()) {
            Text("搜索番剧", color = AppTheme.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        innerTextField()
    }
}

/** The search screen in its idle state (empty query, nothing loaded). */
@Composable
internal fun SearchScreenPreview() {
    // Every callback keeps its no-op default, so taps in the preview change nothing.
    SearchScreen(state = SearchUiState())
}
