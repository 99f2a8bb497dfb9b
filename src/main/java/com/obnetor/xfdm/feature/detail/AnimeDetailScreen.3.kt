/*
 * Builds pieces of the anime detail screen: a gradient placeholder showing the title's first
 * character, a cover loader with a chain of fallbacks, a hiatus label, a related-comic card, a
 * title-and-poster block, a payload-to-poster mapping and the sealed state the screen renders
 * from. Cover images follow one path: Coil loads the URL, and on error a CoverImage is drawn
 * through XfdmCoverImage if one exists, with the gradient placeholder as the last step. Nothing
 * here holds state across calls except the remembered hiatus text. The state class is how callers
 * choose between loading, error, not-found and ready content.
 */
package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.SubcomposeAsyncImageContent
import com.obnetor.xfdm.core.ui.component.CoverImage
import com.obnetor.xfdm.core.ui.component.XfdmCoverImage
import theme.AppColors
import theme.AppTheme
import theme.SpacingTokens
import anime.detail.AnimeDetail
import anime.detail.AnimeDetailPayload
import anime.detail.RelatedComic
import java.util.Locale
import schedule.isActiveAt

/**
 * Reads the wall clock on every call and does not cache the result, so two calls made around a
 * schedule boundary can return different answers.
 */
private fun isScheduleActive(anime: AnimeDetail): Boolean =
    isActiveAt(anime.schedule, System.currentTimeMillis())

/**
 * Declared on BoxScope because matchParentSize needs a Box parent. The gradient fills that Box,
 * and the text shows one character: "Naruto" gives "N", while "" and " x" both give "·", since
 * take(1) returns "" or " " and ifBlank replaces either one.
 */
@Composable
private fun BoxScope.DetailHeroFallback(
    title: String,
) {
    Row(
        modifier = Modifier.matchParentSize().background(Brush.linearGradient(listOf(AppColors.GradientStart, AppColors.GradientMiddle, AppColors.GradientEnd))),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box has no content, so it draws only a small pill. The pill is 2·Small wide and 4.dp
        // tall, pushed down by Medium, because the top padding sits outside the background and the
        // other paddings sit inside it.
        Box(modifier = Modifier.spacerM())
        Spacer(modifier = Modifier.width(SpacingTokens.Small))
        Text(
            text = title.take(1).ifBlank { "·" },
            color = AppColors.Neutral,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.width(SpacingTokens.Small))
        // Has no size of its own, so this Spacer adds only Large of height through its bottom
        // padding.
        Spacer(modifier = Modifier.spacerL())
    }
}

/**
 * Loading and empty states draw nothing, so while a load is pending the caller's modifier
 * background shows through. Only Success draws the image, and only Error falls back.
 */
@Composable
private fun DetailAsyncImageWithFallback(
    image: CoverImage?,
    title: String,
    imageUrl: String?,
    modifier: Modifier,
) {
    SubcomposeAsyncImage(
        model = imageUrl,
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    ) {
        // Collecting the painter's state flow recomposes this slot whenever the load moves between
        // loading, success and error.
        val state = painter.state.collectAsState().value
        when (state) {
            is AsyncImagePainter.State.Success -> {
                SubcomposeAsyncImageContent()
            }
            is AsyncImagePainter.State.Error -> {
                // Falls back in two steps: a CoverImage goes through XfdmCoverImage, which uses
                // the gradient placeholder as its own fallback. With no CoverImage, the gradient
                // placeholder is drawn directly. matchParentSize works here because the content
                // lambda runs in a Box scope.
                if (image != null) XfdmCoverImage(
                    title = title,
                    image = image,
                    contentDescription = "$title 封面",
                    modifier = Modifier.matchParentSize(),
                    fallback = {
                        DetailHeroFallback(title = title)
                    },
                ) else DetailHeroFallback(title = title)
            }
            else -> Unit
        }
    }
}

/**
 * The order of modifiers matters: the top padding sits outside the rounded background as margin,
 * and the horizontal and vertical paddings after it become inner size.
 */
private fun Modifier.spacerM(): Modifier = this
    .padding(top = SpacingTokens.Medium)
    .background(AppColors.Neutral.copy(alpha = 0.88f), RoundedCornerShape(99.dp))
    .padding(horizontal = SpacingTokens.Small)
    .padding(vertical = 2.dp)

private fun Modifier.spacerL(): Modifier = this
    .padding(bottom = SpacingTokens.Large)

/**
 * The text is remembered per timestamp, so the date is formatted again only when the value
 * changes. A null timestamp shows the open-ended "停更中" label, and any other value shows "停更至"
 * followed by the formatted date.
 */
@Composable
private fun DetailHiatusBadge(hiatusUntilEpochMillis: Long?, modifier: Modifier = Modifier) {
    val text = remember(hiatusUntilEpochMillis) { hiatusUntilEpochMillis?.let(::formatDetailDate)?.let { "停更至 $it" } ?: "停更中" }
    Text(
        text = text,
        modifier = modifier
            .border(BorderStroke(1.dp, AppColors.Blue300), RoundedCornerShape(4.dp))
            .padding(horizontal = SpacingTokens.Small, vertical = SpacingTokens.Medium),
        color = AppColors.Blue300,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Each item is one clickable card with a fixed 72×96 cover on the left and a text column on the
 * right; the tag lets tests find every card.
 */
@Composable
private fun RelatedComicListItem(
    comic: RelatedComic,
    onClick: () -> Unit,
) {
    val surfaceHigh = AppColors.Surfaces.surfaceHigh
    // The gradient fades from top to bottom, with alpha going 0.78, 0.64, 0.58 across the high,
    // mid and low surface colours.
    val containerColor = androidx.compose.ui.graphics.Brush.verticalGradient(
        listOf(
            surfaceHigh.copy(alpha = 0.78f),
            AppColors.Surfaces.surfaceMid.copy(alpha = 0.64f),
            AppColors.Surfaces.surfaceLow.copy(alpha = 0.58f),
        ),
    )
    val outlineVariant = AppColors.Surfaces.outlineVariant
    // clip comes before background, so the gradient follows the 18.dp corners. clickable comes
    // before padding, so the whole card, padding included, reacts to touch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(containerColor)
            .border(BorderStroke(1.dp, outlineVariant), RoundedCornerShape(18.dp))
            .testTag("anime-detail-related-card")
            .clickable(onClick = onClick)
            .padding(SpacingTokens.Medium),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.Medium),
    ) {
        DetailAsyncImageWithFallback(
            image = comic.cover,
            title = comic.title,
            imageUrl = comic.coverImageUrl,
            modifier = Modifier
                .size(width = 72.dp, height = 96.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(AppColors.Placeholder.copy(alpha = 0.55f)),
        )
        // weight(1f) gives the column whatever width is left after the 72.dp cover and the Medium
        // gap.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.Small),
        ) {
            Text(
                text = comic.title,
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The comparison with true makes a null subtitle count as absent, the same as an empty
            // or whitespace-only one.
            if (comic.subtitle?.isNotBlank() == true) {
                Text(
                    text = comic.subtitle,
                    color = AppColors.Slate300,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The body follows the same null-or-blank rule as the subtitle but may run to three
            // lines instead of two.
            if (comic.body?.isNotBlank() == true) {
                Text(
                    text = comic.body,
                    color = AppColors.Slate400,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Stacks the title, an optional original title and a 140×210 poster in one column.
 */
@Composable
private fun DetailLogoTitle(
    title: String,
    titleOriginal: String?,
    image: CoverImage?,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(SpacingTokens.Small)) {
        Text(
            text = title,
            modifier = Modifier
                .testTag(DetailTags.DETAIL_TITLE_TEXT)
                .fillMaxWidth(),
            color = AppTheme.current.onSurface,
            style = MaterialTheme.typography.headlineMedium.copy(shadow = TextShadow),
            fontWeight = FontWeight.ExtraBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The original title appears only when it adds something: for title "X", an original of
        // "X", "" or null shows nothing.
        titleOriginal?.takeIf { it.isNotBlank() && it != title }?.let {
            Text(
                text = it,
                color = AppTheme.current.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The poster source comes from the CoverImage's cache key, and a null image passes null
        // through. The loading shimmer is keyed by the same cache key, so a null image gives the
        // key "detail:poster:null".
        CoilCommonComponents.LoadingWithError(
            model = CoilCommonComponents.compressCoverUrl(image?.cacheKey, 360, 540, 85),
            contentDescription = "$title 海报",
            modifier = Modifier.testTag("anime-detail-poster-image")
                .size(width = 140.dp, height = 210.dp)
                .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop,
            placeholderLoading = {
                Shimmer("detail:poster:${image?.cacheKey}") { ShimmerCoverBox(Modifier) }
            },
            placeholderError = {
                XfdmCoverImage(
                    title = title,
                    image = image,
                    contentDescription = "$title 封面",
                    modifier = Modifier.testTag("anime-detail-poster-image"),
                    shape = RoundedCornerShape(12.dp),
                    contentScale = ContentScale.Crop
                )
            },
        )
    }
}

/**
 * A null or blank cover URL gives no poster. For "a.jpg", the result has cacheKey "a.jpg" and
 * sourceId "detail_poster_a.jpg", so each URL maps to its own source id.
 */
private fun AnimeDetailPayload.toPosterImage(): CoverImage? = anime.coverImageUrl
    ?.takeIf(String::isNotBlank)
    ?.let { imageUrl ->
        CoverImage(
            sourceId = "detail_poster_$imageUrl",
            cacheKey = imageUrl,
            contentDescription = anime.title,
        )
    }

@Immutable
sealed class AnimeDetailScreenState {
    data class Ready(val payload: AnimeDetailPayload) : AnimeDetailScreenState()
    data object NotFound : AnimeDetailScreenState()
    data object Loading : AnimeDetailScreenState()
    data class Error(val throwable: Throwable) : AnimeDetailScreenState()
}
