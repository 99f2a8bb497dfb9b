/*
 * Renders a series detail page from a SeriesUiState: a centred loading animation, a scrolling
 * content view, or an error or not-found view, cross-faded through XfdmStateFade. The root
 * composable owns a HazeState and the predictive-back progress. The content layer is the haze
 * source, so the floating back and share buttons drawn above it blur whatever scrolls underneath.
 * A SeriesDetail flows into a hero (backdrop, poster, title, rating), a stat row and one card per
 * season, with private helpers building labels and a title-seeded gradient shown behind or instead
 * of cover images. A toast at the bottom shows while the caller supplies a message and asks the
 * caller to dismiss it after a fixed delay.
 */
package com.obnetor.xfdm.feature.series

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.ZeroCornerSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.ButtonStyle
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmCoverImage
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.XfdmErrorState
import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation
import com.obnetor.xfdm.core.ui.component.XfdmSectionHeader
import com.obnetor.xfdm.core.ui.component.XfdmStateFade
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import icons.AppIcons
import theme.AppColors
import theme.AppShapes2
import theme.AppTheme
import theme.SpacingTokens
import app.series.SeriesDetail
import app.series.SeriesInfo
import app.series.SeriesScore
import app.series.SeriesSeason
import kotlinx.coroutines.delay

/**
 * Hero height not counting the top inset; SeriesHero adds topPadding to it, so the visible hero
 * below the status bar keeps this height on every device.
 */
private val HeroBaseHeight = 340.dp

/**
 * Distance the content sheet is pulled up over the hero. The hero's bottom row is padded by the
 * same amount so the poster and title stay above the sheet's rounded top edge; change both
 * together.
 */
private val ContentOverlap = 20.dp

/**
 * Poster size for SeriesPoster, paired with PosterHeight below; the hero's bottom row aligns to
 * the poster's bottom edge.
 */
private val PosterWidth = 108.dp

private val PosterHeight = 152.dp

/**
 * Diameter of the floating circular buttons. computeContentPadding also adds it so the error view
 * starts below the buttons; resizing the buttons moves that offset too.
 */
private val IconButtonSize = 44.dp

/**
 * Blur style shared by both floating buttons. As a top-level val it is evaluated once, when the
 * file's top-level values are initialised, not on each composition.
 */
private val ButtonHazeStyle = HazeStyle(
    backgroundColor = AppColors.extended().mediaScrim,
    tint = HazeTint(AppColors.extended().mediaScrim.copy(alpha = 0.3f)),
    blurRadius = 20.dp,
    noiseFactor = 0.05f,
)

/**
 * Screen entry point. A null contentPadding falls back to the safe-drawing insets, and only their
 * top and bottom values are used. A non-null toastMessage shows the toast. The share button
 * appears only while the incoming state is Content.
 */
@Composable
fun SeriesDetailScreen(
    state: SeriesUiState,
    modifier: Modifier = Modifier,
    toastMessage: String? = null,
    onToastDismiss: () -> Unit = {},
    onBack: () -> Unit = {},
    onRetry: () -> Unit = {},
    onPlay: () -> Unit = {},
    onSeasonClick: (Long) -> Unit = {},
    onShare: () -> Unit = {},
    diagnostics: XfdmErrorDiagnostics? = null,
    errorStyle: ButtonStyle? = null,
    contentPadding: PaddingValues? = null,
) {
    // Both sources give full PaddingValues, but only the top and bottom are read below. Horizontal
    // insets are not applied anywhere on this screen.
    val resolvedPadding = contentPadding ?: WindowInsets.safeDrawing.asPaddingValues()
    val topPadding = resolvedPadding.calculateTopPadding()
    val bottomPadding = resolvedPadding.calculateBottomPadding()
    // Remembered so that the source Box and every button's hazeEffect keep pointing at the same
    // HazeState across recompositions. A new instance would break the link between blurred buttons
    // and the content behind them.
    val haze = remember { HazeState() }
    // Holds the latest gesture progress, from 0 at rest to 1 at a full swipe, and is read inside
    // graphicsLayer below. Only the layer redraws as it changes.
    var backGestureProgress by remember { mutableFloatStateOf(0f) }
    // Track the predictive back gesture so the screen slides and fades while the user swipes.
    PredictiveBackHandler(enabled = true) { progress ->
        try {
            // collect suspends until the gesture ends. onBack runs only if the flow completes
            // normally, which means the user committed the gesture. A cancelled gesture throws out
            // of collect, so onBack is skipped while the finally block still runs.
            progress.collect { backEvent -> backGestureProgress = backEvent.progress }
            onBack()
        } finally {
            // Runs on both commit and cancel, so the screen returns to zero offset and full
            // opacity instead of staying partly slid away.
            backGestureProgress = 0f
        }
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer {
                // The offset grows linearly with progress and opacity drops by at most 12%. At
                // progress 0.5 the screen shifts 24dp right with alpha 0.94; at 1.0 it shifts 48dp
                // with alpha 0.88.
                translationX = 48.dp.toPx() * backGestureProgress
                alpha = 1f - backGestureProgress * 0.12f
            }
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Only this inner Box is the haze source. The top actions are its siblings, drawn after
        // it, so they sample and blur the content without including themselves.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .hazeSource(haze),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branches read displayedState, the value XfdmStateFade passes into the lambda, rather
            // than the outer state. Each state shown during a fade therefore renders from its own
            // data.
            XfdmStateFade(
                targetState = state,
                modifier = Modifier.fillMaxSize(),
            ) { displayedState ->
                when (displayedState) {
                    // Loading is matched by value without `is`, so it is a single object rather
                    // than a class carrying data.
                    SeriesUiState.Loading -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        XfdmLoadingAnimation()
                    }

                    is SeriesUiState.Content ->
                        SeriesContent(
                            detail = displayedState.detail,
                            topPadding = topPadding,
                            bottomPadding = bottomPadding,
                            onPlay = onPlay,
                            onSeasonClick = onSeasonClick,
                        )

                    is SeriesUiState.NotFound -> XfdmErrorState(
                        message = "${displayedState.seriesId} 不存在或暂不可访问。",
                        title = "没有找到合集",
                        painter = painterResource(AppIcons.ErrorIcon),
                        actionLabel = "",
                        actionIcon = painterResource(AppIcons.RetryIcon),
                        onAction = onRetry,
                        modifier = Modifier.fillMaxSize(),
                    )

                    is SeriesUiState.Error -> XfdmErrorState(
                        message = displayedState.message,
                        title = if (diagnostics == null) "" else null,
                        painter = painterResource(AppIcons.ErrorIcon),
                        actionLabel = "",
                        actionIcon = painterResource(AppIcons.RetryIcon),
                        onAction = onRetry,
                        diagnostics = diagnostics,
                        style = errorStyle,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(
                                top = computeContentPadding(topPadding),
                                bottom = bottomPadding,
                            ),
                    )
                }
            }
        }
        // Drawn after the content Box, so the buttons sit on top. showShare reads the target
        // state, not displayedState, so the share button appears or disappears at once while the
        // fade is still running.
        SeriesTopActions(
            topPadding = topPadding,
            onBack = onBack,
            onShare = onShare,
            showShare = state is SeriesUiState.Content,
            haze = haze,
            modifier = Modifier.align(Alignment.TopCenter),
        )
        // Aligned to the bottom centre of the root Box and drawn last, so it sits above both the
        // content and the top actions.
        SeriesToast(
            message = toastMessage,
            onDismiss = onToastDismiss,
            bottomPadding = bottomPadding,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/**
 * One vertically scrolling column: the hero first, then a sheet that overlaps the hero's bottom.
 * The hero therefore scrolls away with the rest of the content.
 */
@Composable
private fun SeriesContent(
    detail: SeriesDetail,
    topPadding: Dp,
    bottomPadding: Dp,
    onPlay: () -> Unit,
    onSeasonClick: (Long) -> Unit,
) {
    // seasonCount is the number of seasons actually loaded. It is also the fallback for
    // totalEpisodes when score or score.animeCount is null.
    val seasonCount = detail.seasons.size
    // Example: with 3 loaded seasons and animeCount 5 this gives 5. With a null score it gives 3.
    // This value feeds the hero, the section subtitle and the footer.
    val totalEpisodes = detail.score?.animeCount ?: seasonCount
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(state = rememberScrollState())
            .testTag("series-detail-scroll"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The hero's seasonCount parameter receives totalEpisodes, not the raw season count.
        SeriesHero(
            series = detail.series,
            score = detail.score,
            seasonCount = totalEpisodes,
            topPadding = topPadding,
        )
        // offset moves drawing but not layout. The sheet is drawn 20dp higher over the hero, and
        // the column keeps 20dp of empty space below it. Clipping happens before background, so
        // only the top corners are rounded where the sheet meets the hero. The bottom padding adds
        // the navigation inset so the footer can scroll clear of it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = -ContentOverlap)
                .clip(
                    MaterialTheme.shapes.extraLarge.copy(
                        bottomEnd = ZeroCornerSize,
                        bottomStart = ZeroCornerSize,
                    ),
                )
                .background(MaterialTheme.colorScheme.background)
                .padding(horizontal = SpacingTokens.space0)
                .padding(
                    top = SpacingTokens.space1,
                    bottom = SpacingTokens.space4 + bottomPadding,
                ),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.space1),
            horizontalAlignment = Alignment.Start,
        ) {
            // Full-width play action; its click goes straight to the caller's onPlay.
            XfdmButton(
                text = "",
                onClick = onPlay,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("series-play-button"),
                size = XfdmButtonSize.Large,
                colors = ButtonDefaults2.primary(),
                iconRes = AppIcons.playIcon(),
            )
            // Passes the raw seasonCount. SeriesStatRow repeats the same animeCount fallback
            // itself, so its first figure matches totalEpisodes.
            SeriesStatRow(score = detail.score, seasonCount = seasonCount)
            XfdmSectionHeader(
                title = "",
                subtitle = "$totalEpisodes",
            )
            // The index is passed down so that numbering falls back to position plus one when a
            // season has no seasonNumber. The click reports season.id, not the index.
            detail.seasons.forEachIndexed { index, season ->
                SeriesSeasonItem(
                    season = season,
                    index = index,
                    onClick = { onSeasonClick(season.id) },
                )
            }
            // Centred footer that repeats totalEpisodes below the last season card.
            Text(
                text = "$totalEpisodes 部作品 · 稀饭动漫",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = SpacingTokens.space3),
                color = AppTheme.extendedColors.text4,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Stacks its layers in drawing order: title gradient, optional backdrop, watermark initial,
 * vignette, then the poster and text row. Each later layer paints over the earlier ones.
 */
@Composable
private fun SeriesHero(
    series: SeriesInfo,
    score: SeriesScore?,
    seasonCount: Int,
    topPadding: Dp,
) {
    val colors = AppTheme.extendedColors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(HeroBaseHeight + topPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        // Uses backdropUrl if it is non-blank, then a non-blank coverUrl, otherwise null. Example:
        // a backdropUrl of " " with a usable coverUrl picks the cover.
        val backdrop = series.backdropUrl?.takeIf { it.isNotBlank() }
            ?: series.coverUrl?.takeIf { it.isNotBlank() }
        // Always drawn first, so the hero has colour when there is no URL and while the image is
        // still loading.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(buildCoverGradient(series.title)),
        )
        if (backdrop != null) {
            // The 1.25 scale works about the centre and trims more of the edges than Crop alone.
            // At 0.9 alpha, a little of the gradient shows through the image.
            AsyncImage(
                model = backdrop,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        scaleX = 1.25f
                        scaleY = 1.25f
                        alpha = 0.9f
                    },
            )
        }
        // Large faint initial anchored to the top end. It reads the same first character as the
        // poster's watermark.
        Text(
            text = series.title.firstLetterOf(),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(y = 8.dp),
            color = colors.onMedia.copy(alpha = 0.1f),
            fontSize = 210.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 210.sp,
        )
        // Reads seriesHeroVignette at indices 0 to 3 for stops 0, 0.22, 0.56 and 1.0. The list
        // must have at least four entries or composition throws IndexOutOfBoundsException.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0.0f to colors.seriesHeroVignette[0],
                        0.22f to colors.seriesHeroVignette[1],
                        0.56f to colors.seriesHeroVignette[2],
                        1.0f to colors.seriesHeroVignette[3],
                    ),
                ),
        )
        // The bottom padding includes ContentOverlap, so the row's lower edge sits above the
        // sheet's offset top. Weight on the text column lets the poster keep its fixed width.
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(horizontal = SpacingTokens.space0)
                .padding(bottom = ContentOverlap + SpacingTokens.space0),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.space2),
            verticalAlignment = Alignment.Bottom,
        ) {
            SeriesPoster(series = series)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = series.title,
                    color = colors.onMedia,
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontWeight = FontWeight.ExtraBold,
                        shadow = Shadow(
                            color = colors.mediaScrim.copy(alpha = 0.5f),
                            blurRadius = 12f,
                        ),
                    ),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                // The original title shows only when it is non-blank and differs from the main
                // title, so the same text never appears twice.
                series.titleOriginal
                    ?.takeIf { it.isNotBlank() && it != series.title }
                    ?.let { original ->
                        Text(
                            text = original,
                            modifier = Modifier.padding(top = SpacingTokens.space5),
                            color = colors.onMedia.copy(alpha = 0.66f),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                // The whole rating row is skipped when either score or avgBayesian is null.
                score?.avgBayesian?.let { rating ->
                    Row(
                        modifier = Modifier.padding(top = SpacingTokens.space3),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Icon(
                            painter = painterResource(AppIcons.StarIcon),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = colors.score,
                        )
                        Text(
                            text = rating.formatScore(),
                            modifier = Modifier.padding(start = SpacingTokens.space7),
                            color = colors.score,
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontWeight = FontWeight.ExtraBold,
                            ),
                        )
                        Text(
                            text = "",
                            modifier = Modifier.padding(start = SpacingTokens.space3),
                            color = colors.onMedia.copy(alpha = 0.62f),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // The count always shows. The dot separator and year appear only when latestYear
                // is non-null, so the dot never dangles on its own.
                Row(
                    modifier = Modifier.padding(top = SpacingTokens.space3),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.space3),
                ) {
                    Text(
                        text = "$seasonCount",
                        color = colors.onMedia.copy(alpha = 0.82f),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    score?.latestYear?.let { latestYear ->
                        Box(
                            modifier = Modifier
                                .size(3.dp)
                                .clip(CircleShape)
                                .background(colors.onMedia.copy(alpha = 0.4f)),
                        )
                        Text(
                            text = "$latestYear",
                            color = colors.onMedia.copy(alpha = 0.82f),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Fixed-size poster. It is clipped and bordered with the same medium shape so the border follows
 * the rounded corners. The trailing lambda passed to XfdmCoverImage draws the title gradient and
 * initial, as the hero does.
 */
@Composable
private fun SeriesPoster(series: SeriesInfo) {
    val colors = AppTheme.extendedColors
    Box(
        modifier = Modifier
            .width(PosterWidth)
            .height(PosterHeight)
            .clip(MaterialTheme.shapes.medium)
            .border(
                BorderStroke(0.7.dp, colors.onMedia.copy(alpha = 0.16f)),
                MaterialTheme.shapes.medium,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        XfdmCoverImage(series.title, series.coverUrl, Modifier.matchParentSize()) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(buildCoverGradient(series.title)),
            )
            Text(
                text = series.title.firstLetterOf(),
                modifier = Modifier.align(Alignment.BottomEnd),
                color = colors.onMedia.copy(alpha = 0.18f),
                fontSize = 88.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 88.sp,
            )
        }
        // Badge pinned to the top start over the cover. It is clipped before the brand gradient so
        // the gradient gets rounded corners.
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(SpacingTokens.space3)
                .clip(MaterialTheme.shapes.small)
                .background(Brush.horizontalGradient(colors.brandGradient))
                .padding(
                    horizontal = SpacingTokens.space3,
                    vertical = SpacingTokens.space5,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "",
                color = colors.textOnBrand,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Smaller version of the poster pattern at 84 by 118dp, with a format badge at the bottom start
 * instead of the brand badge.
 */
@Composable
private fun SeasonCover(season: SeriesSeason) {
    val colors = AppTheme.extendedColors
    Box(
        modifier = Modifier
            .width(84.dp)
            .height(118.dp)
            .clip(MaterialTheme.shapes.medium),
        contentAlignment = Alignment.TopStart,
    ) {
        XfdmCoverImage(season.title, season.coverUrl, Modifier.matchParentSize()) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(buildCoverGradient(season.title)),
            )
            Text(
                text = season.title.firstLetterOf(),
                modifier = Modifier.align(Alignment.BottomEnd),
                color = colors.onMedia.copy(alpha = 0.16f),
                fontSize = 70.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 70.sp,
            )
        }
        // The badge shows only when seriesFormatLabel returns non-null, which requires a non-blank
        // format.
        season.format.seriesFormatLabel()?.let { label ->
            Text(
                text = label,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(SpacingTokens.space3)
                    .clip(MaterialTheme.shapes.extraSmall)
                    .background(colors.mediaScrim.copy(alpha = 0.45f))
                    .padding(
                        horizontal = SpacingTokens.space3,
                        vertical = SpacingTokens.space7,
                    ),
                color = colors.onMedia,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Each season shows a header row (numbering text, combined title, and a divider filling the
 * remaining width) above a tappable card holding the cover and details.
 */
@Composable
private fun SeriesSeasonItem(
    season: SeriesSeason,
    index: Int,
    onClick: () -> Unit,
) {
    val colors = AppTheme.extendedColors
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.space3),
        ) {
            Text(
                text = buildEpisodeTitle(season, index),
                color = colors.textPrimary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.ExtraBold,
            )
            // buildSeasonTitle always gets a non-null number, so this text is always added.
            buildSeasonTitle(season, index)?.let { title ->
                Text(
                    text = title,
                    color = colors.text3,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Weight 1f makes the 1dp line take whatever width the two texts leave.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(1.dp)
                    .background(colors.strokeSub),
            )
        }
        Spacer(Modifier.height(SpacingTokens.space3))
        // Clip comes before background and border so both follow the large shape. Clickable comes
        // before padding, so the padded edge of the card also responds to taps. The test tag
        // carries the season id.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.large)
                .background(MaterialTheme.colorScheme.surface)
                .border(BorderStroke(0.7.dp, colors.stroke), MaterialTheme.shapes.large)
                .debouncedClickableNoIndication(onClick = onClick)
                .padding(SpacingTokens.space2)
                .testTag("series-season-${season.id}"),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.space2),
            verticalAlignment = Alignment.Top,
        ) {
            SeasonCover(season = season)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The status pill appears only when isFinished is known; statusLabel returns
                    // null for null.
                    season.isFinished.statusLabel()?.let { label ->
                        Text(
                            text = label,
                            modifier = Modifier
                                .clip(MaterialTheme.shapes.extraSmall)
                                .background(colors.text3)
                                .padding(
                                    horizontal = SpacingTokens.space3,
                                    vertical = SpacingTokens.space5,
                                ),
                            color = colors.onMedia,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // buildSeasonSubtitle returns an empty string when no episode counts exist,
                    // and this check then drops the Text.
                    buildSeasonSubtitle(season)
                        .takeIf { it.isNotBlank() }
                        ?.let { subtitle ->
                            Text(
                                text = subtitle,
                                modifier = Modifier.padding(start = SpacingTokens.space3),
                                color = colors.text3,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                }
                Text(
                    text = season.title,
                    modifier = Modifier.padding(top = SpacingTokens.space3),
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                buildSeasonMeta(season)?.let { meta ->
                    Text(
                        text = meta,
                        modifier = Modifier.padding(top = SpacingTokens.space5),
                        color = colors.text3,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(Modifier.height(SpacingTokens.space3))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Star, score and source label appear together only when bangumiScore is
                    // non-null.
                    season.bangumiScore?.let { score ->
                        Icon(
                            painter = painterResource(AppIcons.StarIcon),
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = colors.score,
                        )
                        Text(
                            text = score.formatScore(),
                            modifier = Modifier.padding(start = SpacingTokens.space7),
                            color = colors.score,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        Text(
                            text = "Bangumi",
                            modifier = Modifier.padding(start = SpacingTokens.space5),
                            color = colors.text4,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Weight 1f with TextAlign.End pushes the view count to the card's end edge
                    // whether or not the score group is present.
                    season.viewCount?.let { count ->
                        Text(
                            text = count.formatCount() + "",
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = SpacingTokens.space3),
                            color = colors.text3,
                            style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.End,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Four equal-weight columns with thin dividers between them. Each column shows a value over a
 * caption. Missing score fields fall back to empty values instead of removing the column, so the
 * layout stays the same.
 */
@Composable
private fun SeriesStatRow(
    score: SeriesScore?,
    seasonCount: Int,
) {
    val colors = AppTheme.extendedColors
    // Same fallback as totalEpisodes in SeriesContent. Example: a null score with 2 seasons shows
    // 2.
    val totalEpisodes = score?.animeCount ?: seasonCount
    val stats = listOf(
        "$totalEpisodes" to "",
        (score?.avgBayesian?.formatScore() ?: "") to "",
        (score?.totalViews?.formatCount() ?: "") to "",
        (score?.latestYear?.toString() ?: "") to "",
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surface)
            .border(BorderStroke(0.7.dp, colors.stroke), MaterialTheme.shapes.large)
            .padding(vertical = SpacingTokens.space2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dividers go only before items after the first: four stats give three dividers and no
        // leading line.
        stats.forEachIndexed { index, pair ->
            if (index > 0) {
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(28.dp)
                        .background(colors.strokeSub),
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = pair.first,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    text = pair.second,
                    modifier = Modifier.padding(top = SpacingTokens.space7),
                    color = colors.text3,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Shows the toast only while message is non-null. It relies on the caller to clear the message
 * after onDismiss.
 */
@Composable
private fun SeriesToast(
    message: String?,
    onDismiss: () -> Unit,
    bottomPadding: Dp,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.extendedColors
    // Keyed on message, so a new message cancels the pending timer and starts a fresh 1900ms wait.
    // If the message turns null during the wait, the restarted effect skips the branch and
    // onDismiss is not called.
    LaunchedEffect(message) {
        if (message != null) {
            delay(1900)
            onDismiss()
        }
    }
    if (message != null) {
        Box(
            modifier = modifier
                .padding(bottom = SpacingTokens.space6 + bottomPadding)
                .clip(AppShapes2.toastShape)
                .background(colors.mediaElevated)
                .padding(
                    horizontal = SpacingTokens.space1,
                    vertical = SpacingTokens.space2,
                ),
        ) {
            Text(
                text = message,
                color = colors.onMedia,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * SpaceBetween places the back button at the start and share at the end. When share is hidden, the
 * back button stays at the start on its own.
 */
@Composable
private fun SeriesTopActions(
    topPadding: Dp,
    onBack: () -> Unit,
    onShare: () -> Unit,
    showShare: Boolean,
    haze: HazeState,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.extendedColors
    // Top padding is the inset plus space3. computeContentPadding repeats this arithmetic, so
    // change both together.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = topPadding + SpacingTokens.space3)
            .padding(horizontal = SpacingTokens.space0),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        CircleIconButton(
            onClick = onBack,
            haze = haze,
            modifier = Modifier.testTag("series-back"),
        ) {
            // The 3dp horizontal nudge offsets the back icon inside the circle.
            Icon(
                painter = painterResource(AppIcons.BackIcon),
                contentDescription = "",
                modifier = Modifier
                    .size(19.dp)
                    .offset(x = 3.dp),
                tint = colors.onMedia,
            )
        }
        if (showShare) {
            CircleIconButton(
                onClick = onShare,
                haze = haze,
                modifier = Modifier.testTag("series-share"),
            ) {
                Icon(
                    painter = painterResource(AppIcons.ShareIcon),
                    contentDescription = "",
                    modifier = Modifier.size(19.dp),
                    tint = colors.onMedia,
                )
            }
        }
    }
}

/**
 * Circular blurred button. Clipping comes before hazeEffect so the blur is confined to the circle.
 * The debounced clickable shows no ripple.
 */
@Composable
private fun CircleIconButton(
    onClick: () -> Unit,
    haze: HazeState,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val colors = AppTheme.extendedColors
    Box(
        modifier = modifier
            .size(IconButtonSize)
            .clip(CircleShape)
            .hazeEffect(haze, ButtonHazeStyle)
            .border(BorderStroke(0.8.dp, colors.onMedia.copy(alpha = 0.22f)), CircleShape)
            .debouncedClickableNoIndication(onClick = onClick),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/**
 * Mirrors the top actions layout: inset, space3 above the row, the button diameter, and another
 * space3 of gap. Example: a 24dp inset gives 24dp + 44dp + twice space3.
 */
private fun computeContentPadding(topPadding: Dp): Dp {
    return topPadding +
        SpacingTokens.space3 +
        IconButtonSize +
        SpacingTokens.space3
}

/**
 * Uses a non-blank seasonSubtitle first, then seasonNumber, then the position plus one. Example:
 * subtitle null, seasonNumber null, index 2 gives "3".
 */
private fun buildEpisodeTitle(season: SeriesSeason, index: Int): String {
    val subtitle = season.seasonSubtitle?.takeIf { it.isNotBlank() }
    return subtitle ?: "${season.seasonNumber ?: (index + 1)}"
}

/**
 * Joins number, format label and year, dropping nulls. Because number is never null, the list is
 * never empty and the result is never null despite the nullable return type.
 */
private fun buildSeasonTitle(season: SeriesSeason, index: Int): String? {
    val number = "".format(season.seasonNumber ?: (index + 1))
    val type = season.format.seriesFormatLabel()
    val year = season.releaseYear?.toString()
    return listOfNotNull(number, type, year)
        .takeIf { it.isNotEmpty() }
        ?.joinToString("")
}

/**
 * Combines the year and a trimmed, non-blank region. Returns null only when both are missing,
 * which hides the meta line.
 */
private fun buildSeasonMeta(season: SeriesSeason): String? {
    val year = season.releaseYear?.toString()
    val region = season.region?.trim()?.takeIf { it.isNotBlank() }
    return listOfNotNull(year, region)
        .takeIf { it.isNotEmpty() }
        ?.joinToString("")
}

/**
 * The first matching case wins. Example with current 10 and total 12: finished gives "12",
 * unfinished gives "10 / 12". With no total and current 10 the result is "10". With neither count
 * the result is empty.
 */
private fun buildSeasonSubtitle(season: SeriesSeason): String {
    val current = season.currentEpisodes
    val total = season.totalEpisodes
    return when {
        season.isFinished == true && total != null -> "$total"
        current != null && total != null -> "$current / $total"
        total != null -> "$total"
        current != null -> "$current"
        else -> ""
    }
}

/**
 * Trims first so leading spaces don't become the initial. A blank title yields an empty string.
 * The result is a single UTF-16 char.
 */
private fun String.firstLetterOf(): String {
    return trim().firstOrNull()?.toString() ?: ""
}

/**
 * Returns null only for a null receiver, so callers hide the status pill when completion is
 * unknown.
 */
private fun Boolean?.statusLabel(): String? {
    return when (this) {
        true -> ""
        false -> ""
        null -> null
    }
}

private fun String?.seriesFormatLabel(): String? {
    // Null or blank formats return null. Surrounding spaces are removed before matching.
    val value = this?.trim()?.takeIf { it.isNotBlank() } ?: return null
    // Matching is case-insensitive through lowercase. "web" maps to WEB. Unlisted values are
    // uppercased, so " ona " becomes "ONA".
    return when (value.lowercase()) {
        "tv", "special", "oad", "ova", "movie", "剧场版", "sp" -> ""
        "web" -> "WEB"
        else -> value.uppercase()
    }
}

/**
 * Values below 10,000 print as plain digits, including negatives; 9999 gives "9999". At 10,000 and
 * above the value is divided by 10,000, and whole results print as integers, so 30,000 gives "3".
 */
private fun Long.formatCount(): String {
    return if (this >= 10_000) {
        val value = this / 10_000.0
        val rounded = if (value % 1.0 == 0.0) {
            value.toInt().toString()
        } else {
            "".format(value)
        }
        "${rounded}"
    } else {
        this.toString()
    }
}

private fun Double.formatScore(): String {
    return "".format(this)
}

// Derives a stable two-colour gradient from the title's hash.
private fun buildCoverGradient(title: String): Brush {
    // Polynomial hash with multiplier 31. It is masked with Int.MAX_VALUE at each step, so the
    // seed stays non-negative and the modulo below stays within 0 to 359. Example: "A" gives seed
    // 65. An empty title gives seed 0.
    val seed = title.fold(0) { current, char ->
        (current * 31 + char.code) and Int.MAX_VALUE
    }
    // The start hue is seed mod 360; the end hue is (seed / 7 + 54) mod 360. For seed 65 that is
    // 65 and 63. The start colour is brighter (0.52) than the end (0.34).
    val start = Color.hsv((seed % 360).toFloat(), 0.60f, 0.52f)
    val end = Color.hsv(((seed / 7 + 54) % 360).toFloat(), 0.56f, 0.34f)
    // With default offsets, linearGradient runs diagonally from the top-left to the bottom-right
    // of the area it fills.
    return Brush.linearGradient(listOf(start, end))
}
