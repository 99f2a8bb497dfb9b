/*
 * Builds the Compose pieces of the search feature: result rows, a retry prompt, a banner title
 * row, an ad banner and the browse list that stacks history, recommendations and an optional ad. A
 * result row shows a cover beside three lines of text, and its middle line comes from
 * buildMetaText, which joins the year, the progressStatus text, the type and a few tags.
 * formatScore, coverHues, buildMetaText and progressStatus depend only on their arguments and keep
 * no state. The composables take their data as parameters, hand clicks back through callbacks and
 * never call remember, so the caller owns state and navigation.
 */
package com.obnetor.xfdm.feature.search

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmCoverImage
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import theme.SpacingTokens
import theme.AppTheme
import app.anime.SearchAnimeCard
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.obnetor.xfdm.core.ui.component.XfdmAdBadge
import icons.AppIcons
import theme.NotificationPlaceholders
import dravovex.OperationalAdMaterial
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp

/**
 * Shows one search result as a row with a fixed 86x122 dp bordered cover on the left and a text
 * column that takes the rest of the width through weight(1f). Clicks are debounced at 250 ms, and
 * no ripple is drawn.
 */
@Composable
fun SearchResultListItem(
    item: SearchAnimeCard,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .debouncedClickableNoIndication(debounceMillis = 250L, onClick = onClick)
            .padding(vertical = SpacingTokens.small),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(width = 86.dp, height = 122.dp)
                .clip(MaterialTheme.shapes.small)
                .border(
                    BorderStroke(0.7.dp, AppTheme.colors.outline),
                    MaterialTheme.shapes.small
                ),
        ) {
            XfdmCoverImage(
                title = item.title,
                url = item.coverUrl,
                modifier = Modifier.matchParentSize(),
            ) {
                // The trailing lambda hands SearchCoverFallback, built from the title, to
                // XfdmCoverImage as its fallback content.
                SearchCoverFallback(title = item.title)
            }
        }

        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.small),
        ) {
            Text(
                text = item.title,
                style = MaterialTheme.typography.titleSmall,
                color = AppTheme.colors.textPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            Text(
                text = buildMetaText(item),
                style = MaterialTheme.typography.bodySmall,
                color = AppTheme.colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // Shows a fixed fallback text when the description is null or only whitespace, so the
            // row keeps its third line.
            Text(
                text = item.description?.takeIf { it.isNotBlank() } ?: "暂无简介",
                modifier = Modifier.padding(top = SpacingTokens.small),
                style = MaterialTheme.typography.bodySmall,
                color = AppTheme.colors.textTertiary,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Drops the decimal part only for whole numbers, so 8.0 gives "8" and 7.5 gives "7.5". Any other
 * value is rounded to one decimal through String.format, which uses the default locale, so the
 * separator may be a comma.
 */
fun formatScore(score: Double): String {
    return if (score % 1.0 == 0.0) score.toInt().toString() else "%.1f".format(score)
}

// Derives two hue angles (0..359) from the character codes of the given text.
fun coverHues(seed: String): Pair<Float, Float> {
    // Adds up the character codes. For "AB" the sum is 65 + 66 = 131, so the first hue is 131 and
    // the second is (131 * 37 + 28) % 360 = 4875 % 360 = 195. An empty seed gives hues 0 and 28.
    var sum = 0
    for (char in seed) {
        sum += char.code
    }
    val firstHue = (sum % 360).toFloat()
    val secondHue = ((sum * 37 + 28) % 360).toFloat()
    return firstHue to secondHue
}

/**
 * Joins the parts with " · " in a fixed order: year, status, type, then at most two metaTags. For
 * example, year 2023, five of twelve episodes, type "TV" and tags [a, b, c] give "2023 · 更新至 5 /
 * 12 · TV · a · b".
 */
fun buildMetaText(item: SearchAnimeCard): String {
    // Uses the format when animeType is null. A null or blank result is left out further down.
    val type = item.animeType?.name ?: item.format
    val year = item.releaseYear?.toString()
    val status = progressStatus(item)
    val chips = buildList {
        year?.let { add(it) }
        add(status)
        type?.takeIf { it.isNotBlank() }?.let { add(it) }
        item.metaTags.take(2).forEach { add(it) }
    }
    return chips.joinToString(" · ")
}

/**
 * The order of the branches matters. A finished item shows the finished label even when episode
 * counts are known. The total appears only together with a current count, and a total without a
 * current count falls through to the last label.
 */
fun progressStatus(item: SearchAnimeCard): String {
    return when {
        item.isFinished -> "已完结"
        item.currentEpisodes != null && item.totalEpisodes != null -> "更新至 ${item.currentEpisodes} / ${item.totalEpisodes}"
        item.currentEpisodes != null -> "更新至 ${item.currentEpisodes}"
        else -> "连载中"
    }
}

/**
 * Centres a message and a button that calls onRetry. It has no state and no loading indicator of
 * its own.
 */
@Composable
fun SearchRetryState(
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SpacingTokens.large),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "搜索暂时没有响应",
            style = MaterialTheme.typography.titleSmall,
            color = AppTheme.colors.textPrimary,
            fontWeight = FontWeight.Bold,
        )
        Button(onClick = onRetry) {
            Text(text = "重试")
        }
    }
}

/**
 * Puts a 40 dp circle with the tinted banner icon before a column holding the title t and a
 * smaller subtitle s. Because the column has weight(1f), long text wraps instead of pushing the
 * row wider.
 */
@Composable
internal fun bannerTitleRow(t: String, s: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(NotificationPlaceholders.rowSpacing),
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(AppIcons.bannerIcon),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = t,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = s,
                modifier = Modifier.padding(top = NotificationPlaceholders.topPadding),
                color = AppTheme.palette.text2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Being inline, it runs exactly one of the two lambdas without allocating them.
 */
private inline fun runIfElse(
    condition: Boolean,
    onTrue: () -> Unit,
    onFalse: () -> Unit,
) {
    if (condition) {
        onTrue()
    } else {
        onFalse()
    }
}

/**
 * As a RowScope extension, it can only be called from Row-scoped content such as a Button's
 * content lambda.
 */
@Composable
internal fun androidx.compose.foundation.layout.RowScope.buttonLabel(text: String) {
    Text(text = text)
}

@Composable
internal fun androidx.compose.foundation.layout.RowScope.secondaryButtonLabel(
    text: String,
) {
    Text(text = text)
}

/**
 * Stacks four layers in draw order: the image, a scrim gradient, the ad badge at the top left and
 * the title at the bottom left. Taps are debounced.
 */
@Composable
fun SearchAdBanner(
    material: OperationalAdMaterial,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = AppTheme.palette
    val shape = MaterialTheme.shapes.large

    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(3.1181817f)
            .clip(shape)
            .border(
                BorderStroke(0.7.dp, palette.border),
                shape,
            )
            .debouncedClickableNoIndication(onClick = onClick),
    ) {
        XfdmCoverImage(
            title = material.title,
            url = material.imageUrl,
            contentDescription = material.altText ?: material.title,
            modifier = Modifier.fillMaxSize(),
            placeholder = {},
        )
        // Fades from transparent at the top to the scrim colour at 72% alpha at the bottom. The
        // bottom title is drawn above this dark end.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            palette.scrim.copy(alpha = 0.72f),
                        ),
                    ),
                ),
        )
        XfdmAdBadge(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(NotificationPlaceholders.badgePadding),
        )
        Text(
            text = material.title,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(NotificationPlaceholders.cardPadding),
            color = palette.onScrim.copy(alpha = 0.90f),
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun noOpHandler() {}

private fun ignoreText(it: String) {}

/**
 * Lays out a lazy list with history first, then recommendations, then the ad if there is one. The
 * caller's bottomPadding is added to the spacing token so the last item can scroll clear of
 * overlapping UI.
 */
@Composable
internal fun SearchBrowseContent(
    state: SearchUiState,
    ad: OperationalAdMaterial?,
    bottomPadding: Dp,
    onQuerySelected: (String) -> Unit,
    onHistoryRemove: (String) -> Unit,
    onClearHistory: () -> Unit,
    onRefreshRecommend: () -> Unit,
    onAdClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .testTag("search-browse-list"),
        contentPadding = PaddingValues(
            start = SpacingTokens.horizontalPadding(),
            top = SpacingTokens.topPadding(),
            end = SpacingTokens.horizontalPadding(),
            bottom = bottomPadding + SpacingTokens.bottomSpacing(),
        ),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing()),
    ) {
        item {
            SearchHistorySection(
                uiState = state,
                onItemClick = onQuerySelected,
                onClear = onClearHistory,
                onItemSelect = onHistoryRemove,
            )
        }

        item {
            RecommendSection(
                uiState = state,
                onItemClick = onQuerySelected,
                onRefresh = onRefreshRecommend,
            )
        }

        // Adds the ad item only when ad is non-null. Its key includes the material id, so a
        // different ad gets a new list item, and a click passes only the clickUrl to onAdClick.
        ad?.let { material ->
            item(key = "search-ad-${material.id}") {
                SearchAdBanner(
                    material = material,
                    onClick = { onAdClick(material.clickUrl) },
                )
            }
        }
    }
}

/**
 * Returns Unit with no side effects, so it fits wherever a no-argument function is expected.
 */
internal fun noOp() = Unit

internal fun noOpLong(value: Long) = Unit
