/*
 * Renders the anime detail screen for each load state (loading, locked, not found, error, content)
 * inside a scaffold whose round back and share buttons stay on top and blur the content under
 * them. AnimeDetailScreen fades between state kinds and scales the whole screen while a predictive
 * back gesture is in progress. For the content state, AnimeDetailContent owns the local UI state:
 * open sheets and dialogs, episode expansion, sort order, and a scroll anchor kept across season
 * switches. It then fills one lazy list with the hero header, the season row, the episodes and the
 * related titles. Free functions below turn the payload into labels, artwork choices, colors and
 * scrims.
 */
package com.obnetor.xfdm.feature.detail

import androidx.activity.BackEventCompat
import com.obnetor.xfdm.core.ui.component.XfdmErrorState
import coil3.request.transformations
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.HazeState
import androidx.compose.material3.Card
import app.hiatus.HiatusRules
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import anime.detail.AnimeDetail
import anime.detail.AnimeDetailPayload
import anime.detail.AnimeEpisode
import anime.detail.AnimePlaybackTarget
import anime.detail.ImageUrlBuilder
import anime.detail.RelatedAnime
import anime.detail.RelatedComic
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.SubcomposeAsyncImageContent
import coil3.compose.SubcomposeAsyncImageScope
import com.obnetor.xfdm.core.ui.component.Asset
import com.obnetor.xfdm.core.ui.component.ButtonStyle
import com.obnetor.xfdm.core.ui.component.ErrorViewStyle
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.core.ui.component.XfdmCoverImage
import com.obnetor.xfdm.core.ui.component.XfdmDialog
import com.obnetor.xfdm.core.ui.component.XfdmDialogTone
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.XfdmOfflineNoticePill
import com.obnetor.xfdm.core.ui.component.XfdmPullToRefreshBox
import com.obnetor.xfdm.core.ui.component.XfdmSectionHeader
import com.obnetor.xfdm.core.ui.component.XfdmSheetActionRow
import com.obnetor.xfdm.core.ui.component.XfdmStateFade
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.domain.model.detail.AnimePlaybackKind
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import icons.AppIcons
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import theme.AppColors
import theme.AppTheme
import theme.ExtendedColors
import theme.MotionTokens
import theme.SpacingTokens
import theme.XfdmCadenceTheme

@Composable
fun AnimeDetailScreen(
    uiState: AnimeDetailUiState,
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onSeasonDetailsClick: () -> Unit = {},
    onShareClick: () -> Unit = {},
    onAnimeClick: (Long) -> Unit = {},
    onSeasonClick: (Long) -> Unit = {},
    onTagClick: (String) -> Unit = {},
    onEpisodeClick: (AnimePlaybackTarget) -> Unit = {},
    onFavoriteClick: (FavoriteStatus?) -> Unit = {},
    isFavorite: Boolean = false,
    isSignedIn: Boolean = false,
    onRetry: () -> Unit = {},
    onRelatedClick: (RelatedComic) -> Unit = {},
    errorDiagnostics: XfdmErrorDiagnostics? = null,
    errorStatusEntry: ErrorViewStyle? = null,
    contentPadding: PaddingValues? = null,
) {
    // Without explicit padding the safe-drawing insets are used, so the top buttons and the list
    // clear the status bar, the cutout and the navigation bar. Only the top and bottom values are
    // taken from the result.
    val resolvedContentPadding = contentPadding ?: WindowInsets.safeDrawing.asPaddingValues()
    val topPadding = resolvedContentPadding.calculateTopPadding()
    val bottomPadding = resolvedContentPadding.calculateBottomPadding()

    // Shared by two parts: the back handler hands it to the progress collector, and the graphics
    // layer below reads it. A float state read inside the layer block redraws only the layer, not
    // the whole tree.
    val backProgress = remember { mutableFloatStateOf(0f) }

    // Track the predictive back gesture; the progress is reset when the gesture ends or is cancelled.
    PredictiveBackHandler(enabled = true) { progressFlow: Flow<BackEventCompat> ->
        try {
            // collect returns only when the gesture is committed, so onBackClick runs only then. A
            // cancelled gesture ends the collection with a CancellationException, which skips
            // onBackClick while the finally block still runs.
            progressFlow.collect(BackProgressCollector(backProgress))
            onBackClick()
        } finally {
            backProgress.setBackProgress(0f)
        }
    }

    // The peek layer applies to everything inside this Box, including the state fade, so the whole
    // screen shrinks and shifts together as the gesture advances.
    Box(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer { backProgress.applyPeekLayer(this) }
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Only a change of state kind fades; a new Content (refresh, season switch) is drawn in place.
        XfdmStateFade(
            targetState = uiState,
            contentKey = { it::class },
        ) { detailState ->
            animeDetailContent(
                topPadding, bottomPadding,
                onBackClick,
                onRefresh,
                uiState,
                onShareClick,
                isFavorite,
                onAnimeClick,
                onSeasonClick,
                onTagClick,
                onEpisodeClick,
                onFavoriteClick,
                onRetry,
                onRelatedClick,
                onSeasonDetailsClick,
                errorDiagnostics,
                errorStatusEntry,
                detailState,
                isSignedIn,
            )
        }
    }
}

/**
 * Draws one detail state under the shared scaffold (back and share stay reachable in every state):
 * loading, locked, not found, error, or the content with pull to refresh.
 */
@Composable
private fun animeDetailContent(
    topInset: Dp,
    bottomInset: Dp,
    onBackClick: () -> Unit,
    onRefresh: () -> Unit,
    uiState: AnimeDetailUiState,
    onShareClick: () -> Unit,
    isFavorite: Boolean,
    onAnimeClick: (Long) -> Unit,
    onSeasonClick: (Long) -> Unit,
    onTagClick: (String) -> Unit,
    onEpisodeClick: (AnimePlaybackTarget) -> Unit,
    onFavoriteClick: (FavoriteStatus?) -> Unit,
    onRetry: () -> Unit,
    onRelatedClick: (RelatedComic) -> Unit,
    onSeasonDetailsClick: () -> Unit,
    errorDiagnostics: XfdmErrorDiagnostics?,
    errorStatusEntry: ErrorViewStyle?,
    displayed: AnimeDetailUiState,
    isSignedIn: Boolean,
) {
    // The branch follows displayed, the state the fade lambda is drawing. The Content branch also
    // passes uiState, so the refresh flag comes from the newest state even while an older state is
    // still fading out.
    when (displayed) {
        AnimeDetailUiState.Loading -> DetailScaffold(topInset, bottomInset, onBackClick, onShareClick, ComposableSingletons.lambda1)
        is AnimeDetailUiState.Locked -> DetailScaffold(topInset, bottomInset, onBackClick, onShareClick, ComposableSingletons.lambda2)
        is AnimeDetailUiState.NotFound -> DetailScaffold(topInset, bottomInset, onBackClick, onShareClick) {
            NotFoundContent(displayed, onRetry, this)
        }
        is AnimeDetailUiState.Error -> DetailScaffold(topInset, bottomInset, onBackClick, onShareClick) {
            LoadStateContent(errorDiagnostics, displayed, onRetry, errorStatusEntry, this)
        }
        is AnimeDetailUiState.Content -> DetailScaffold(topInset, bottomInset, onBackClick, onShareClick) {
            // DetailScaffoldContent gets both the content state, which supplies the payload and
            // message, and the current uiState, which drives the pull-to-refresh spinner.
            DetailScaffoldContent(
                state = uiState,
                onRefresh = onRefresh,
                topInset = topInset,
                content = displayed,
                onSeasonClick = onSeasonClick,
                onTagClick = onTagClick,
                onAnimeClick = onAnimeClick,
                onEpisodeClick = onEpisodeClick,
                onFavoriteClick = onFavoriteClick,
                onSeasonDetailsClick = onSeasonDetailsClick,
                onRelatedClick = onRelatedClick,
                isSignedIn = isSignedIn,
                boxScope = this,
            )
        }
    }
}

/**
 * Plain setter on the float state. The back handler uses it to put the peek back to zero whether
 * the gesture finished or was cancelled.
 */
internal fun MutableFloatState.setBackProgress(value: Float) {
    floatValue = value
}

/**
 * Maps progress 0..1 to a shrink of up to 8%, a leftward shift of up to 40 px and a shadow of up
 * to 24 px. At progress 0.5 this gives scale 0.96, translationX −20 and shadowElevation 12. At
 * progress 0 the layer is left unchanged.
 */
private fun MutableFloatState.applyPeekLayer(scope: GraphicsLayerScope) {
    val progress = floatValue
    val scale = 1f - progress * 0.08f
    val translation = progress * -40f
    val elevation = 24f * progress

    scope.scaleX = scale
    scope.scaleY = scale
    scope.translationX = translation
    scope.shadowElevation = elevation

}

/**
 * Used as an overlap depth: the header's spacer subtracts it, so the title block starts this far
 * above the bottom edge of the cover.
 */
private val PosterWidth = 112.dp

/**
 * Base height of the hero image. PullToRefreshContent adds the top inset to it, so the image also
 * runs under the status bar.
 */
private val CoverHeight = 256.dp

/**
 * Caps the width of the header's text column on wide screens, while the hero image behind it still
 * spans the full width.
 */
private val ContentMaxWidth = 760.dp

/**
 * Sets the size of the round back and share buttons. It is also added into the pull-to-refresh and
 * offline-notice offsets, so both of those appear below the buttons.
 */
private val ContentTopInset = 44.dp

/**
 * Soft shadow under the text title, offset 2 px downward with a 12 px blur, so the title stays
 * readable over a bright cover.
 */
private val TextShadow = Shadow(
    color = AppColors.palette.text.copy(alpha = 0.55f),
    offset = Offset(0f, 2f),
    blurRadius = 12f,
)

/**
 * Frosted style for the round top buttons: a 20 dp blur of what lies beneath them, a 30% tint in
 * the text color and a little noise.
 */
private val DetailHazeStyle = HazeStyle(
    backgroundColor = AppColors.palette.text,
    tint = HazeTint(color = AppColors.palette.text.copy(alpha = 0.3f)),
    blurRadius = 20.dp,
    noiseFactor = 0.05f,
)

// Scrolls the list so that the item at index 1 (the episode header) comes into view.
private fun anchorEpisodeHeader(scope: CoroutineScope, listState: LazyListState) {
    scope.launch {
        listState.animateScrollToItem(1)
    }
}

// Derives a pair of hues (in degrees) from a string's hash.
private fun hashToHuePair(text: String): Pair<Float, Float> {
    // Uses a 31-multiplier string hash, masked after each character so it never goes negative. For
    // "ab" the value is 97, then 97*31+98 = 3105. The hues are then 3105 % 360 = 225 and (3105/7 +
    // 54) % 360 = (443 + 54) % 360 = 137. Both hues stay within 0..359, the range Color.hsv
    // accepts.
    var value = 0
    text.forEach { character ->
        value = (value * 31 + character.code) and 0x7fffffff
    }
    return (value % 360).toFloat() to ((value / 7 + 54) % 360).toFloat()
}

@Composable
private fun DetailMetaAndScore(
    detail: AnimeDetailPayload,
    onTagClick: (String) -> Unit
) {
    // The left column holds the subtitle line and the tag chips and takes all remaining width. The
    // score column is added on the right only when bangumiScore is set.
    val anime = detail.anime

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium)
        ) {
            DetailHeroMeta(detail)
            // An empty tag list skips the chip row entirely, so it leaves no empty 48 dp band.
            // Each chip reports its own tag string to onTagClick.
            if (anime.metaTags.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("anime-detail-tags"),
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.tiny),
                ) {
                    items(anime.metaTags) { tag ->
                        AssistChip(onClick = { onTagClick(tag) }, label = { Text(tag) })
                    }
                }
            }
        }

        // Without a score, no rating column is drawn at all, not even the rating count.
        if (anime.bangumiScore != null) {
            Column(
                modifier = Modifier.let {
                    it.testTag("anime-detail-score")
                }, verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                    // The score is printed with one decimal, so 7.56 appears as "7.6", followed by
                    // a smaller "/10".
                    Text(
                        text = "%.1f".format(anime.bangumiScore),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Black,
                    )
                    Text(
                        text = "/10",
                        modifier = Modifier.padding(
                            start = SpacingTokens.large,
                            bottom = SpacingTokens.medium
                        ),
                        color = AppTheme.colors.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // The rating count goes through formatCount, so 12345 ratings read "1.2万人评分". A
                // null total hides the line.
                anime.bangumiRatingTotal?.let { total ->
                    Text(
                        modifier = Modifier.padding(top = SpacingTokens.medium),
                        text = total.formatCount() + "人评分",
                        color = AppTheme.colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Button text for the two playback kinds. The when covers both enum values, so adding a kind would
 * fail to compile until it gets a label.
 */
private fun playbackLabel(target: AnimePlaybackTarget): String =
    when (target.kind) {
        AnimePlaybackKind.Continue -> "继续观看"
        AnimePlaybackKind.Start -> "立即播放"
    }

private val TopBarHeight = 44.dp

@Composable
private fun DetailStatusBadge(text: String) {
    // Single-word status text in the primary color, placed first in the badge row of the title
    // block.
    Text(
        modifier = Modifier.padding(
            horizontal = SpacingTokens.md,
            vertical = SpacingTokens.xl
        ),
        text = text,
        color = XfdmCadenceTheme.colors.primary,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun RelatedComicListItem(
    comic: RelatedComic,
    onClick: () -> Unit,
) {
    // Card with a 104×148 dp cover on the left, the title and a subtitle line in the middle, and a
    // small trailing icon. The whole card is the click target.
    Card(
        modifier = Modifier.padding(horizontal = SpacingTokens.lg),
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier.padding(SpacingTokens.lg),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The clip and the border use the same small shape, so the cover corners and the
            // outline match.
            Box(
                modifier = Modifier
                    .size(width = 104.dp, height = 148.dp)
                    .clip(MaterialTheme.shapes.small)
                    .border(
                        border = BorderStroke(0.7.dp, XfdmCadenceTheme.colors.outline),
                        shape = MaterialTheme.shapes.small,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // The trailing content is the title-seeded gradient with a large first letter,
                // built by RelatedComicCoverOverlay.
                XfdmCoverImage(
                    title = comic.title,
                    url = comic.coverUrl,
                    modifier = Modifier.matchParentSize(),
                ) {
                    RelatedComicCoverOverlay(comic = comic)
                }
                // Drawn over the cover: a faint primary tint at the top, clear in the middle, and
                // a 36% scrim at the bottom.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    XfdmCadenceTheme.colors.primary.copy(alpha = 0.10f),
                                    Color.Transparent,
                                    XfdmCadenceTheme.colors.scrim.copy(alpha = 0.36f),
                                )
                            )
                        )
                )
                // The finished or ongoing label sits in the cover's top-right corner on a nearly
                // opaque surface.
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(SpacingTokens.lg),
                    shape = MaterialTheme.shapes.extraSmall,
                    color = XfdmCadenceTheme.colors.surfaceContainer.copy(alpha = 0.9f),
                ) {
                    RelatedComicStatusLabel(comic)
                }
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Surface(
                    shape = MaterialTheme.shapes.extraSmall,
                    color = XfdmCadenceTheme.colors.surface,
                ) {
                    ComposableSingletons.lambda10()
                }
                Text(
                    modifier = Modifier.padding(top = SpacingTokens.lg),
                    text = comic.title,
                    color = XfdmCadenceTheme.colors.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Falls back to the relation type when the comic has no latest chapter title, so
                // the second line is never left empty by a missing chapter.
                Text(
                    modifier = Modifier.padding(top = SpacingTokens.xl),
                    text = comic.latestChapterTitle ?: comic.relationType,
                    color = XfdmCadenceTheme.colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            Icon(
                painter = painterResource(AppIcons.logo),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = XfdmCadenceTheme.colors.onSurfaceVariant,
            )
        }
    }
}

/**
 * A finished anime reads 完结 and every other anime reads 连载. RelatedAnime.statusText and
 * RelatedComicStatusLabel use the same two words.
 */
private fun getStatusLabel(
    anime: AnimeDetail,
): String = if (anime.isFinished) "完结" else "连载"

// ---------------------------------------------------------------------------
// Header: cover, title block, meta, description and action buttons.
// ---------------------------------------------------------------------------

@Composable
private fun LazyItemScope.AnimeDetailHeader(
    payload: AnimeDetailPayload,
    headerOffset: Dp,
    onTagClick: (String) -> Unit,
    onFavoriteClick: () -> Unit,
    onPlayClick: () -> Unit,
    onDownloadClick: () -> Unit,
) {
    // Two layers in one Box. Behind is the hero image at full width; in front is a width-capped
    // column whose spacer pushes the title block down onto the lower part of the cover.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        DetailHero(
            data = payload,
            height = CoverHeight + headerOffset,
            modifier = Modifier.align(Alignment.TopCenter),
        )

        // Worked example: with a 24 dp top inset, headerOffset is 24, the hero is 280 dp tall and
        // the spacer is 280 − 112 = 168 dp, so the title block begins 112 dp above the cover's
        // bottom edge.
        Column(
            modifier = Modifier
                .fillMaxWidthUpTo(ContentMaxWidth)
                .align(Alignment.TopCenter),
            verticalArrangement = Arrangement.Top,
        ) {
            // Lets the title block overlap the bottom of the cover by the poster width.
            Spacer(modifier = Modifier.height(CoverHeight + headerOffset - PosterWidth))

            DetailTitleBlock(
                payload = payload,
                modifier = Modifier.padding(horizontal = SpacingTokens.large),
            )

            // From here on the column paints the screen background over the rest of the hero, so
            // the meta line, description, progress and actions sit on a plain surface.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background)
                    .padding(horizontal = SpacingTokens.large)
                    .padding(top = SpacingTokens.md),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.sm),
            ) {
                DetailMetaAndScore(
                    detail = payload,
                    onTagClick = onTagClick,
                )

                DetailDescription(payload = payload)

                ProgressSummary(payload)

                DetailActions(
                    payload = payload,
                    onFavoriteClick = onFavoriteClick,
                    onPlayClick = onPlayClick,
                    onDownloadClick = onDownloadClick,
                )
            }
        }
    }
}

/** Favorite, play (the playback target: continue or start) and download, in one row. */
@Composable
private fun DetailActions(
    payload: AnimeDetailPayload,
    onFavoriteClick: () -> Unit,
    onPlayClick: () -> Unit,
    onDownloadClick: () -> Unit,
) {
    // With no playback target the play surface is disabled, and PlayActionContent shows its
    // no-episode text in place of a label.
    val target = payload.playbackTarget
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = SpacingTokens.sm),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The heart only reports a tap. The status choice happens in the picker sheet that
        // AnimeDetailContent opens, or in the login prompt when the user is signed out.
        FavoriteStatusButton(status = payload.favoriteStatus, onToggle = onFavoriteClick)
        // The play surface takes all width left between the 48 dp favorite and download buttons.
        // Its clicks are debounced.
        Surface(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .testTag("anime-detail-play-button")
                .debouncedClickable(enabled = target != null, onClick = onPlayClick),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            PlayActionContent(target)
        }
        DetailDownloadButton(onClick = onDownloadClick)
    }
}

private fun Modifier.detailNavigationModifier(): Modifier = this
    .statusBarsPadding()
    .displayCutoutPadding()
    .navigationBarsPadding()

/**
 * Dark rounded pill for short single-line labels, such as the uppercase format or the remarks
 * text.
 */
@Composable
private fun DetailBadge(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier
            .background(AppColors.Black80, RoundedCornerShape(4.dp))
            .padding(horizontal = SpacingTokens.Small, vertical = SpacingTokens.Medium),
        color = AppColors.Neutral,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Returns the trimmed remarks only while the anime is unfinished. Finished titles, and null, empty
 * or whitespace-only remarks, all give null.
 */
private fun getRemarksText(anime: AnimeDetail): String? {
    anime.remarks?.trim()?.let { if (!anime.isFinished && it.isNotEmpty()) return it }
    return null
}

@Composable
private fun renderDetailTextTitle(title: String) {
    // Text title, used when there is no logo image. It is cut to two lines with an ellipsis and
    // carries TextShadow.
    Text(
        text = title,
        modifier = Modifier.testTag("anime-detail-title-text"),
        color = AppTheme.current.onSurface,
        style = MaterialTheme.typography.headlineSmall.copy(shadow = TextShadow),
        fontWeight = FontWeight.ExtraBold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun DetailTitleBlock(
    payload: AnimeDetailPayload,
    modifier: Modifier = Modifier,
) {
    // posterImage is the title logo picked by toPosterImage. When it is null, DetailLogoTitle
    // falls back to the text title and shows titleOriginal below it.
    val anime = payload.anime
    val posterImage = toPosterImage(payload)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.Medium),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.Medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DetailStatusBadge(getStatusLabel(anime))
            // Blank formats are skipped. Locale.ROOT keeps the uppercase mapping the same whatever
            // the device language.
            anime.format?.takeIf { it.isNotBlank() }?.let { category ->
                DetailBadge(category.uppercase(Locale.ROOT))
            }
            // 停更时展示停更徽标，否则展示备注徽标
            if (HiatusRules.isHiatus(anime.hiatusUntilEpochMillis, System.currentTimeMillis())) {
                // The hiatus check reads the current clock during composition, so the badge
                // changes only when the screen next recomposes.
                DetailHiatusBadge(anime.hiatusUntilEpochMillis)
            } else {
                getRemarksText(anime)?.let { remarks ->
                    DetailBadge(remarks, Modifier.testTag("anime-detail-remarks-badge"))
                }
            }
        }
        DetailLogoTitle(anime.title, anime.titleOriginal, posterImage)
    }
}

/**
 * A plain Column, not a lazy list: every related comic is composed at once inside a single list
 * item.
 */
@Composable
private fun RelatedComicRow(
    comics: List<RelatedComic>,
    onComicClick: (RelatedComic?) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.Medium),
    ) {
        comics.forEach { comic ->
            RelatedComicListItem(
                comic = comic,
                onClick = {
                    onComicClick.invoke(comic)
                },
            )
        }
    }
}

val AnimeDetailPayload.relatedCovers: List<RelatedComic>
    get() = relatedComics

@Composable
private fun RelatedPosterCard(
    title: String,
    imageUrl: String?,
    badge: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    badgeAlignment: Alignment = Alignment.TopEnd,
    selected: Boolean = false
) {
    // A selected card marks the title already being viewed. It gets a 2 dp primary border, a bold
    // primary title and a screen-reader state, and its click is disabled so it cannot be opened
    // again.
    val shape = MaterialTheme.shapes.small
    val poster = AppTheme.colors
    Column(
        modifier = modifier
            .semantics(mergeDescendants = false) {
                this.selected = selected
                if (selected) {
                    stateDescription = "当前查看"
                }
            }
            .debouncedClickableNoIndication(enabled = !selected, onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A 0.7 width-to-height ratio gives every poster in a row the same height for the same
        // column width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.7f)
                .clip(shape)
                .border(
                    width = if (selected) 2.dp else 0.7.dp,
                    color = if (selected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        poster.outline
                    },
                    shape = shape
                ),
            contentAlignment = Alignment.TopStart
        ) {
            XfdmCoverImage(
                title = title,
                url = imageUrl,
                modifier = Modifier.matchParentSize()
            ) {
                RelatedPosterCover(title = title)
            }
            // Same three-stop overlay as the comic cards: a light highlight at the top and a
            // darker scrim at the bottom, so the badge and the art stay apart.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                poster.highlight.copy(alpha = 0.1f),
                                Color.Transparent,
                                poster.scrim.copy(alpha = 0.36f)
                            )
                        )
                    )
            )
            // badgeAlignment lets callers move the status badge; by default it sits in the
            // top-right corner.
            Surface(
                modifier = Modifier
                    .align(badgeAlignment)
                    .padding(SpacingTokens.itemPadding),
                shape = MaterialTheme.shapes.extraSmall,
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.88f)
            ) {
                RelatedPosterLabel(title = badge)
            }
        }
        Text(
            text = title,
            modifier = Modifier.padding(top = SpacingTokens.itemPadding),
            color = if (selected) MaterialTheme.colorScheme.primary else poster.textPrimary,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = if (selected) FontWeight.Bold else null,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = subtitle,
            modifier = Modifier.padding(top = SpacingTokens.textGap),
            color = poster.textSecondary,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Back on the left and share on the right. The top padding adds the inset, so both buttons sit
 * below the status bar.
 */
@Composable
private fun DetailTopActions(
    topInset: Dp,
    onBack: () -> Unit,
    onShare: () -> Unit,
    style: HazeState,
    modifier: Modifier = Modifier
) {
    val padding = SpacingTokens.itemPadding
    // Bottom padding is zero, so the row's height is the padding plus the button size.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = padding,
                top = padding + topInset,
                end = padding,
                bottom = 0.dp
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DetailCircleIconButton(
            iconRes = AppIcons.back,
            contentDescription = "返回",
            hazeState = style,
            onClick = onBack
        )
        DetailCircleIconButton(
            iconRes = AppIcons.share,
            contentDescription = "分享",
            hazeState = style,
            onClick = onShare
        )
    }
}

@Composable
private fun DetailCircleIconButton(
    iconRes: Int,
    contentDescription: String,
    hazeState: HazeState,
    onClick: () -> Unit
) {
    // The surface is transparent, and the haze effect blurs the content registered as the haze
    // source in DetailScaffold, giving a frosted circle. Taps are debounced with a 150 ms window.
    Surface(
        modifier = Modifier
            .size(ContentTopInset)
            .clip(CircleShape)
            .hazeEffect(state = hazeState, style = DetailHazeStyle)
            .debouncedClickable(
                onClick = onClick,
                intervalMillis = 150L
            ),
        shape = CircleShape,
        color = Color.Transparent,
        border = BorderStroke(
            width = 0.8.dp,
            color = AppTheme.colors.overlayContent.copy(alpha = 0.22f)
        )
    ) {
        DetailCircleIcon(iconRes = iconRes, contentDescription = contentDescription)
    }
}

@Composable
private fun DetailCircleIcon(iconRes: Int, contentDescription: String) {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(19.dp),
            tint = AppTheme.colors.overlayContent
        )
    }
}

@Composable
internal fun EpisodeCard(
    episode: AnimeEpisode,
    selected: Boolean,
    watched: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // episodeId is used as the number in the test tag, so tests find a card by its id rather than
    // by its position.
    val episodeNumber = episode.episodeId
    val containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    val border = if (selected) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else null
    // The unselected screen-reader text depends only on the watched flag.
    val unselectedLabel = if (watched) "已看完" else "未看完"

    Surface(
        modifier = modifier
            .height(84.dp)
            .testTag("anime-detail-episode-$episodeNumber")
            .semantics {
                // A selected card announces itself as the current episode and adds the watched
                // note when it applies. An unselected card announces only watched or not watched.
                this.selected = selected
                stateDescription = if (selected) {
                    if (watched) "当前剧集，已看完" else "当前剧集"
                } else {
                    unselectedLabel
                }
            }
            .debouncedClickable(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = containerColor,
        border = border
    ) {
        // The content lays out the label, the title and the watched badge. The badge is hidden on
        // the selected card.
        EpisodeCardContent(watched, selected, episode)
    }
}

@Composable
private fun BoxScope.RelatedPosterCover(title: String) {
    // Fallback art for related anime posters: a gradient seeded by the title, plus the title's
    // first character drawn large.
    Box(
        modifier = Modifier.matchParentSize().background(gradientBrushFor(title))
    )
    HeroFallback(this, title)
}

/**
 * White-on-primary badge text used on the poster cards.
 */
@Composable
private fun RelatedPosterLabel(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(
            horizontal = SpacingTokens.horizontalInset,
            vertical = SpacingTokens.verticalInset
        ),
        color = AppTheme.colors.overlayContent,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * The key is built from the ids in the row, so episodes 3 and 4 give "episode-row-3-4". A row
 * keeps its key while it holds the same episodes in the same order.
 */
private fun episodeRowKey(index: Int, episodes: List<AnimeEpisode>): Any {
    return "episode-row-${episodes.joinToString(separator = "-") { it.episodeId.toString() }}"
}

@Composable
internal fun EpisodeGridRow(
    episodes: List<AnimeEpisode>,
    selectedEpisodeId: Long?,
    watchedEpisodeIds: Set<Long>,
    onSelectEpisode: (AnimeEpisode) -> Unit,
) {
    // Each card takes equal weight. The rows come from chunks of two, so a full row holds two
    // cards and a lone last episode is held to half width by the spacer below.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        // A card is selected when its id equals selectedEpisodeId, so a null id selects nothing. A
        // card is watched when its id is in watchedEpisodeIds.
        episodes.forEach { episode ->
            EpisodeCard(
                episode = episode,
                selected = selectedEpisodeId == episode.episodeId,
                watched = watchedEpisodeIds.contains(episode.episodeId),
                onClick = { onSelectEpisode(episode) },
                modifier = Modifier.weight(1f),
            )
        }
        // Keep a single trailing episode at half width
        if (episodes.size == 1) {
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun StaffLine(
    label: String,
    value: String?,
) {
    // A null or blank value draws nothing, so a missing director or cast adds no row.
    if (value.isNullOrBlank()) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
    ) {
        // The fixed 44 dp label width lines up the values of consecutive staff lines.
        Text(
            text = label,
            modifier = Modifier.width(44.dp),
            color = AppTheme.colors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = value,
            color = AppTheme.colors.textPrimary,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun DetailDownloadButton(
    onClick: () -> Unit,
) {
    // Circle outlined in the accent color. The click passes straight through to onClick, which
    // PullToRefreshContent wires to onSeasonDetailsClick.
    Surface(
        modifier = Modifier
            .size(48.dp)
            .testTag("anime-detail-download-button")
            .debouncedClickable { onClick() },
        shape = CircleShape,
        color = Color.Transparent,
        border = BorderStroke(0.8.dp, AppTheme.colors.accent),
    ) {
        Icon(
            imageVector = Icons.Outlined.Download,
            contentDescription = null,
            tint = AppTheme.colors.accent,
        )
    }
}

@Composable
private fun EpisodeSectionHeader(
    episodeCount: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // The whole trailing row, count plus chevron, is the tap target for expanding or collapsing
    // the episode list. Its minimum height of 48 dp keeps the target large enough.
    XfdmSectionHeader(
        title = "选集",
        modifier = Modifier
            .heightIn(min = 48.dp)
            .padding(top = SpacingTokens.itemSpacing),
        trailing = {
            Row(
                modifier = Modifier
                    .testTag("anime-detail-episode-header-toggle")
                    .debouncedClickable(onClick = onToggle)
                    .padding(start = SpacingTokens.contentInset, top = SpacingTokens.itemSpacing, bottom = SpacingTokens.itemSpacing),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.compactSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A zero count hides the total but keeps the chevron, so an empty list can still
                // be toggled.
                if (episodeCount > 0) {
                    Text(
                        text = "共 $episodeCount 集",
                        style = MaterialTheme.typography.labelMedium,
                        color = AppTheme.colors.textSecondary,
                    )
                }
                Icon(
                    painter = painterResource(
                        if (expanded) {
                            AppIcons.chevronUp
                        } else {
                            AppIcons.chevronDown
                        },
                    ),
                    contentDescription = if (expanded) "收起剧集" else "展开剧集",
                    modifier = Modifier.size(16.dp),
                    tint = AppTheme.colors.textSecondary,
                )
            }
        },
    )
}

@Composable
private fun DetailHiatusBadge(
    broadcastDate: Long?,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    // broadcastDate is the hiatus end in epoch millis; DetailTitleBlock passes
    // hiatusUntilEpochMillis. The badge uses a danger-colored border and text.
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
    // The text comes from formatBroadcastStatus and is cut to one line.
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

/**
 * Bottom sheet listing every favorite status plus a remove entry. Picks and dismissals go only
 * through the callbacks; AnimeDetailContent closes the sheet in both cases.
 */
@Composable
internal fun FavoriteStatusPickerSheet(
    visible: Boolean,
    status: FavoriteStatus?,
    onDismiss: () -> Unit,
    onSelect: (FavoriteStatus?) -> Unit
) = XfdmBottomSheet(
    visible = visible,
    onDismissRequest = onDismiss,
    title = "选择收藏频道",
    text = "选择后会同步到你的收藏"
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
        // The click lambda is remembered per option and callback, so rows keep stable callbacks
        // across recompositions.
        FavoriteStatusOptions().forEachIndexed { index, option ->
            val onClick = remember(onSelect, option) { { onSelect(option) } }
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
    // The null option is the remove row and is labeled 取消收藏 here, not with favoriteStatusLabel's
    // null text. The check mark shows only on the non-null option equal to the current status.
    // Every row except the last gets a divider.
    val title = if (option == null) "取消收藏" else option.favoriteStatusLabel()
    XfdmSheetActionRow(
        label = title,
        onClick = onClick,
        iconRes = if (option != null && option == status) AppIcons.check else null,
        divider = index != FavoriteStatusOptions().lastIndex
    )
}

// Every status followed by a null entry that removes the favorite.
private fun FavoriteStatusOptions(): List<FavoriteStatus?> =
    buildList {
        addAll(FavoriteStatus.entries)
        add(null)
    }

/**
 * The null case gives the label for the not-yet-favorited state.
 */
private fun FavoriteStatus?.favoriteStatusLabel(): String =
    when (this) {
        FavoriteStatus.PlanToWatch -> "想看"
        FavoriteStatus.Watching -> "在看"
        FavoriteStatus.Watched -> "看完"
        null -> "加入收藏"
    }

/**
 * Whole numbers drop the fraction, so 3.0 becomes "3". Other values use Double.toString, so 12.5
 * becomes "12.5".
 */
private fun Double.formatDecimal(): String {
    return if (this % 1.0 == 0.0) {
        toInt().toString()
    } else {
        toString()
    }
}

/**
 * Counts of 10,000 and above are shown in units of 万 with at most one decimal: 20000 becomes "2万"
 * and 12345 becomes "1.2万". Smaller counts print as they are, so 9999 stays "9999".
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

private fun GraphicsLayerScope.applyPeekLayer(peekProgress: MutableFloatState) {
    translationX = peekProgress.floatValue * 48.dp.toPx()
    alpha = 1f - (peekProgress.floatValue * 0.12f)
}

/**
 * Joins up to three parts with " · ": the release month, the region and the season progress,
 * skipping any that are absent. A YYYY-MM-DD date becomes YYYY年MM月: the first seven characters are
 * kept, the hyphen is replaced and 月 is appended. A date shorter than seven characters falls back
 * to the release year with 年.
 */
internal fun formatSubtitle(anime: AnimeDetail): String {
    val date = anime.releaseDate?.takeIf { it.length >= 7 }?.take(7)?.replace("-", "年")?.plus("月")
        ?: anime.releaseYear?.let { "${it}年" }
    // Empty progress text is dropped like a null part, so the result never ends with a dangling
    // separator. With all parts absent the result is empty.
    return listOfNotNull(date, anime.region, seasonProgressText(anime).takeIf { it.isNotEmpty() }).joinToString(" · ")
}

@Composable
private fun NotFoundContent(
    state: AnimeDetailUiState,
    onRetry: () -> Unit,
    paddingValues: BoxScope,
) {
    val icons = AppIcons
    // state must be NotFound, because the cast in the message fails for any other state. The
    // message quotes the missing anime id.
    XfdmErrorState(
        modifier = Modifier.fillMaxSize(),
        title = "没有找到番剧",
        message = "番剧 ID ${(state as AnimeDetailUiState.NotFound).animeId} 不存在或暂不可访问。",
        painter = painterResource(icons.emptyState),
        actionLabel = "重试",
        actionIcon = painterResource(icons.retryIcon()),
        onAction = onRetry,
    )
}

@Composable
internal fun LoadStateContent(
    diagnostics: XfdmErrorDiagnostics?,
    state: AnimeDetailUiState,
    onRetry: () -> Unit,
    buttonStyle: ButtonStyle?,
    paddingValues: BoxScope,
) {
    // state must be Error. When diagnostics are present the generic title is dropped. When
    // canRetry is false the action label is null and the action is disabled.
    val icons = AppIcons
    XfdmErrorState(
        modifier = Modifier.fillMaxSize(),
        title = if (diagnostics == null) "加载失败" else null,
        message = (state as AnimeDetailUiState.Error).message,
        painter = painterResource(icons.emptyState),
        actionLabel = "重试".takeIf { state.canRetry },
        actionIcon = painterResource(icons.retryIcon()),
        onAction = onRetry,
        diagnostics = diagnostics,
        style = buttonStyle,
        actionEnabled = state.canRetry,
    )
}

@Composable
private fun ProgressSummary(detail: AnimeDetailPayload) {
    // Draws nothing without saved progress, or when the duration is null or not positive. The
    // second check also guards the division below.
    val progress = detail.progress ?: return
    val duration = progress.durationMs?.takeIf { it > 0 } ?: return
    // Worked example: position 30000 of 120000 gives 0.25. A position past the end is clamped to
    // 1.
    val fraction = (progress.positionMs.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
    // When the progress episode is not in the list, the text uses 上次剧集 in place of an episode
    // title.
    val episode = detail.episodes.firstOrNull { it.episodeId == progress.episodeId }
    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        LinearProgressIndicator(
            progress = { fraction },
            modifier = Modifier.fillMaxWidth().height(4.dp).clip(MaterialTheme.shapes.extraSmall),
            color = MaterialTheme.colorScheme.primary,
            trackColor = AppTheme.colors.track,
        )
        // Both times use formatDuration, so 125000 ms reads 02:05.
        Text(
            text = "继续观看 · ${episode?.let { episodeDisplayTitle(it) } ?: "上次剧集"} 看到 ${formatDuration(progress.positionMs)} / ${formatDuration(duration)}",
            color = AppTheme.colors.subtitle,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Two-stop linear gradient. With no start or end given, Brush.linearGradient runs from the
 * top-left to the bottom-right of the drawn area.
 */
private fun createHsvGradientBrush(
    startHue: Float,
    startSaturation: Float,
    startValue: Float,
    endHue: Float,
    endSaturation: Float,
    endValue: Float,
): Brush =
    Brush.linearGradient(
        listOf(Color.hsv(startHue, startSaturation, startValue), Color.hsv(endHue, endSaturation, endValue)),
    )

internal fun formatBroadcastStatus(resumeAtMillis: Long?): String =
    // "停播至 M月d日" while the resume time lies ahead; without one the hiatus is open-ended.
    HiatusRules.hiatusText(resumeAtMillis, System.currentTimeMillis()) ?: "停播中"

/**
 * Owns the list's local state: the favorite sheet and login prompt flags, episode expansion, sort
 * order, and a pending scroll anchor for season switches. Collapsed, displayEpisodes is empty and
 * the episodes appear as a chip row; expanded, they come in rows of two.
 */
@Composable
fun AnimeDetailContent(
    payload: AnimeDetailPayload,
    selectedId: Long?,
    compact: Boolean,
    heroHeight: Dp,
    topInset: Dp,
    onSeasonSelect: (Long) -> Unit,
    onSeriesScroll: (Long) -> Unit,
    onSeriesSelect: (Long) -> Unit,
    onEpisodeTap: (AnimeEpisode) -> Unit,
    onFavoriteChange: (FavoriteStatus?) -> Unit,
    onPlay: () -> Unit,
    onRelatedClick: (Long) -> Unit,
    onTagClick: (String) -> Unit,
    onDownloadClick: () -> Unit,
    onComicClick: (RelatedComic) -> Unit,
    isSignedIn: Boolean,
) {
    var showFavoriteSheet by remember { mutableStateOf(false) }
    // rememberSaveable keeps the login prompt open across configuration changes and state
    // restoration. The favorite sheet flag uses plain remember and resets.
    var showLoginPrompt by rememberSaveable { mutableStateOf(false) }
    val seriesExpanded = remember { mutableStateOf(false) }
    val series = seriesExpanded.value
    val seriesReverse = remember { mutableStateOf(false) }
    val reverseSeries = seriesReverse.value
    // Pixel offset of the season row recorded just before a season switch. It stays null when
    // there is nothing to restore.
    var seasonRowAnchorOffset by remember {
        mutableStateOf<Int?>(null)
    }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Records where the series row sits before switching series, so it can be restored afterwards.
    val onSeriesScroll: (Long) -> Unit = remember(listState, onSeriesScroll) {
        { id ->
            seasonRowAnchorOffset = listState.layoutInfo.visibleItemsInfo
                .firstOrNull { it.key == "episode-series" }
                ?.offset
            // The outer handler runs after the offset is saved. When the row is not visible the
            // saved offset is null, and no restore happens later.
            onSeriesScroll(id)
        }
    }

    // Scrolls the series row back to its recorded offset once the new content is laid out.
    LaunchedEffect(payload.anime.updatedAt) {
        // Keyed on updatedAt, so the effect runs whenever a new payload arrives. With no recorded
        // anchor it returns at once. The anchor is cleared before the wait, so it is applied only
        // once.
        val savedTop = seasonRowAnchorOffset ?: return@LaunchedEffect
        seasonRowAnchorOffset = null
        // Waits one frame so that layoutInfo describes the new content before the offsets are
        // compared.
        withFrameNanos { }
        val seasonRow = listState.layoutInfo.visibleItemsInfo
            .firstOrNull { it.key == "episode-series" }
            ?: return@LaunchedEffect
        // Worked example: the row was at 120 px and now sits at 300 px, so scrollBy(180) moves the
        // content up and the row returns to 120 px. If the row is off screen, nothing is adjusted.
        val adjust = seasonRow.offset - savedTop
        if (adjust != 0) {
            listState.scrollBy(adjust.toFloat())
        }
    }
    // While a switch to another anime is pending (selectedId is set), the season row, the episode
    // header and the episode items are drawn at 40% opacity.
    val scopeModifier =
        if (selectedId != null) {
            Modifier.alpha(0.4f)
        } else {
            Modifier
        }
    // The keys are the plain booleans read from the states, so either toggle recomputes the rows.
    // asReversed is a reversed view, and chunked(2) turns five episodes into [1,2], [3,4], [5].
    val displayEpisodes = remember(series, reverseSeries, payload.episodes) {
        if (!seriesExpanded.value) {
            emptyList()
        } else {
            (if (seriesReverse.value) payload.episodes.asReversed() else payload.episodes).chunked(2)
        }
    }
    // Same order as the rows. The chip row reads this list when the episodes are collapsed.
    val orderedEpisodes = if (seriesReverse.value) payload.episodes.asReversed() else payload.episodes
    // Keyed on the payload, so a new payload gives a new lambda for the episode items.
    val onEpisodeClick: (AnimeEpisode) -> Unit = remember(payload, onEpisodeTap) {
        { episode -> onEpisodeTap(episode) }
    }
    // The bottom padding leaves room after the last related section.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("anime-detail-list"),
        state = listState,
        contentPadding = PaddingValues(
            bottom = topInset + SpacingTokens.extraLarge + SpacingTokens.small,
        ),
    ) {
        // The hero items receive the toggles as lambdas that flip the state holders. The values
        // passed alongside are snapshots taken for this composition.
        detailHeroItems(
            payload = payload,
            episodeRows = displayEpisodes,
            heroHeight = heroHeight,
            selectedRelatedId = selectedId,
            onRelatedClick = onSeriesSelect,
            onEpisodeTap = onEpisodeTap,
            compact = compact,
            onRealEpisodeLocked = { showLoginPrompt = true },
            onPlay = onPlay,
            onFavoriteClick = { showFavoriteSheet = true },
            isSignedIn = isSignedIn,
            isSeriesExpanding = series,
            onSeriesToggle = {
                seriesExpanded.value = !seriesExpanded.value
            },
            isReverseSeries = reverseSeries,
            onToggleReverseSeries = {
                seriesReverse.value = !seriesReverse.value
            },
            onSeasonSelect = onSeasonSelect,
            onSeriesScroll = onSeriesScroll,
            onTagClick = onTagClick,
            onDownloadClick = onDownloadClick,
            modifier = scopeModifier,
        )
        detailEpisodeRowsItems(
            payload = payload,
            episodeRows = displayEpisodes,
            orderedEpisodes = orderedEpisodes,
            selectedRelatedId = selectedId,
            onRelatedClick = onRelatedClick,
            onEpisodeTap = onEpisodeClick,
            onComicClick = onComicClick,
            modifier = scopeModifier,
        )
    }

    // Any pick, including null for removal, closes the sheet first and then reports the choice.
    FavoriteStatusPickerSheet(
        visible = showFavoriteSheet,
        status = payload.favoriteStatus,
        onDismiss = { showFavoriteSheet = false },
        onSelect = { status ->
            showFavoriteSheet = false
            onFavoriteChange(status)
        },
    )

    // Confirm, dismiss and outside dismissal all just close the prompt; it starts no sign-in
    // itself.
    XfdmDialog(
        visible = showLoginPrompt,
        title = "登录后才能追番",
        confirmText = "知道了",
        onConfirm = { showLoginPrompt = false },
        onDismiss = { showLoginPrompt = false },
        text = "追番状态会同步到你的账号收藏。请先登录后再选择想看、在看或看完。",
        dismissText = null,
        onDismissRequest = { showLoginPrompt = false },
        iconRes = AppIcons.login,
        tone = XfdmDialogTone.Neutral,
    )
}

/**
 * The list above the episode rows: the header (cover, title, meta, description, actions), the
 * season row when the series has more than one season, and the episode section header.
 */
private fun LazyListScope.detailHeroItems(
    payload: AnimeDetailPayload,
    episodeRows: List<List<AnimeEpisode>>,
    heroHeight: Dp,
    selectedRelatedId: Long?,
    onRelatedClick: (Long) -> Unit,
    onEpisodeTap: (AnimeEpisode) -> Unit,
    compact: Boolean,
    onRealEpisodeLocked: () -> Unit,
    onPlay: () -> Unit,
    onFavoriteClick: () -> Unit,
    isSignedIn: Boolean,
    isSeriesExpanding: Boolean,
    onSeriesToggle: () -> Unit,
    isReverseSeries: Boolean,
    onToggleReverseSeries: () -> Unit,
    onSeasonSelect: (Long) -> Unit,
    onSeriesScroll: (Long) -> Unit,
    onTagClick: (String) -> Unit,
    onDownloadClick: () -> Unit,
    modifier: Modifier,
) {
    // headerOffset equals the top inset here, because PullToRefreshContent passes heroHeight as
    // CoverHeight plus the inset.
    item(key = "hero") {
        // Signed out, the heart opens the login prompt by way of onRealEpisodeLocked.
        AnimeDetailHeader(
            payload = payload,
            headerOffset = heroHeight - CoverHeight,
            onTagClick = onTagClick,
            // Signed out, following asks to sign in first instead of opening the status sheet.
            onFavoriteClick = if (isSignedIn) onFavoriteClick else onRealEpisodeLocked,
            onPlayClick = onPlay,
            onDownloadClick = onDownloadClick,
        )
    }
    // The season row; while a switch is pending the chosen season is already marked.
    if (payload.seriesSeasons.size > 1) {
        // AnimeDetailContent looks up the key "episode-series" to record and restore the row's
        // offset, so renaming this key breaks the scroll restore.
        item(key = "episode-series") {
            val seasons = payload.seriesSeasons
            // Falls back to the current anime's id when no switch is pending, so the season being
            // viewed is marked.
            val selectedSeasonId = selectedRelatedId ?: payload.anime.id
            DetailSectionPadding(SpacingTokens.large, modifier) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(SpacingTokens.large)) {
                    // Season items are keyed by id, so the row keeps each item's state when the
                    // list of seasons changes.
                    items(seasons.size, key = { seasons[it].id }) { index ->
                        SeriesItem(seasons, selectedSeasonId, onSeriesScroll, index)
                    }
                }
            }
        }
    }
    item(key = "episode-header") {
        DetailSectionPadding(SpacingTokens.extraLarge, modifier) {
            Column {
                // The header count is the full episode count, whether or not the list is expanded.
                EpisodeSectionHeader(payload.episodes.size, isSeriesExpanding, onSeriesToggle)
                if (isSeriesExpanding) {
                    // Only a choice that differs from the current order toggles it, so tapping the
                    // order already selected does nothing.
                    EpisodeSortRow(isReverseSeries) { descending ->
                        if (descending != isReverseSeries) onToggleReverseSeries()
                    }
                }
            }
        }
    }
    if (payload.episodes.isEmpty()) {
        // With no episodes, the empty-state item follows the header.
        item(key = "episode-empty", content = ComposableSingletons.lambda5)
    }
}

/**
 * The episodes (a chip row while collapsed, rows of two when expanded), then related comics and
 * related anime.
 */
private fun LazyListScope.detailEpisodeRowsItems(
    payload: AnimeDetailPayload,
    episodeRows: List<List<AnimeEpisode>>,
    orderedEpisodes: List<AnimeEpisode>,
    selectedRelatedId: Long?,
    onRelatedClick: (Long) -> Unit,
    onEpisodeTap: (AnimeEpisode) -> Unit,
    onComicClick: (RelatedComic) -> Unit,
    modifier: Modifier,
) {
    // An empty episodeRows means collapsed, or no episodes at all. In that case a horizontal chip
    // row shows the episodes in the current order; otherwise there is one lazy item per row of
    // two.
    if (episodeRows.isEmpty()) {
        if (orderedEpisodes.isNotEmpty()) {
            // Skipped when the episode list is empty, so only the empty-state item from
            // detailHeroItems shows.
            item(key = "episode-chips") {
                DetailSectionPadding(SpacingTokens.Companion.firstRow(), modifier) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap)) {
                        // The chips mark the playback target's episode as current and show watched
                        // ids, both matched by episodeId.
                        items(orderedEpisodes.size, key = { orderedEpisodes[it].episodeId }) { index ->
                            AnimeChipItem(
                                orderedEpisodes,
                                payload.playbackTarget?.episodeId,
                                payload.watchedEpisodeIds,
                                onEpisodeTap,
                                index,
                            )
                        }
                    }
                }
            }
        }
    } else {
        // Row keys come from episodeRowKey, which is based on the ids in each row.
        items(episodeRows.size, key = { episodeRowKey(it, episodeRows[it]) }) { index ->
            EpisodeRowItem(episodeRows, modifier, payload, onEpisodeTap, index)
        }
    }
    // Each related section adds a header item and a content item only when its list is non-empty.
    if (payload.relatedComics.isNotEmpty()) {
        item(key = "related-comics-header", content = ComposableSingletons.lambda6)
        item(key = "related-comics") {
            DetailSectionPadding(SpacingTokens.small) {
                // The row's callback accepts null; let calls the handler only for a non-null
                // comic.
                RelatedComicRow(payload.relatedComics) { comic -> comic?.let(onComicClick) }
            }
        }
    }
    // Related anime sections do not take the dimming modifier, so they stay at full opacity during
    // a switch.
    if (payload.related.isNotEmpty()) {
        item(key = "related-anime-header", content = ComposableSingletons.lambda8)
        item(key = "related-anime") {
            DetailSectionPadding(SpacingTokens.small) {
                // selectedRelatedId marks and disables the card of the anime being switched to.
                RelatedAnimeGrid(payload.related, selectedRelatedId, onRelatedClick)
            }
        }
    }
}

/**
 * Deterministic per seed: the same title always gives the same two colors, a brighter start and a
 * darker end.
 */
fun gradientBrushFor(seed: String): Brush {
    val (startHue, endHue) = hashToHuePair(seed)

    return createHsvGradientBrush(
        startHue = startHue,
        startSaturation = 0.62f,
        startValue = 0.52f,
        endHue = endHue,
        endSaturation = 0.58f,
        endValue = 0.34f,
    )
}

/**
 * The content box is the haze source, and the top buttons use a haze effect on the same state, so
 * they blur whatever scrolls beneath them. The buttons are drawn after the content and therefore
 * stay on top.
 */
@Composable
fun DetailScaffold(
    topInset: Dp,
    bottomInset: Dp,
    onBack: () -> Unit,
    onMore: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    // The haze state is remembered per scaffold, so each state branch gets its own source and
    // effect pair.
    val danmakuStyle = remember { HazeState() }
    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier.fillMaxSize().hazeSource(danmakuStyle),
        ) {
            content()
        }
        DetailTopActions(
            topInset = topInset,
            onBack = onBack,
            onShare = onMore,
            style = danmakuStyle,
            modifier =
                Modifier
                    .align(Alignment.TopCenter),
        )
        // The spacer's height is bottomInset at the bottom of the Box.
        Spacer(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .height(bottomInset),
        )
    }
}

/**
 * Rows of three cards, each with weight 1. For example, 7 items form rows of 3, 3 and 1, and the
 * last row gets two spacers.
 */
@Composable
fun RelatedAnimeGrid(
    items: List<RelatedAnime>,
    selectedId: Long?,
    onClick: (Long) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
    ) {
        for (row in items.chunked(3)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { related ->
                    RelatedPosterCard(
                        title = related.title,
                        imageUrl = related.coverUrl,
                        badge = related.statusText(),
                        subtitle = formatMetaLine(related),
                        onClick = { onClick(related.id) },
                        modifier = Modifier.weight(1f),
                        selected = related.id == selectedId,
                    )
                }
                // Fill short rows so every card keeps the same width
                repeat(3 - row.size) {
                    // Each spacer takes the weight of one missing card.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * The year and the score (one decimal plus 分) are joined with a middle dot; either may be missing.
 * With both missing the result is empty.
 */
fun formatMetaLine(related: RelatedAnime): String {
    val year = related.releaseYear?.toString()
    val score = related.bangumiScore?.let { "%.1f分".format(it) }
    return listOfNotNull(year, score).joinToString(" \u00B7 ")
}

/**
 * Prefers offline artwork: the first of the backdrop, poster and cover hashes that parses into an
 * offline asset. Otherwise it uses the TMDB backdrop at w1280, then the TMDB poster at w780, then
 * the anime's own cover. The scrim flag follows the source of the primary image.
 */
internal fun toBackdropPair(payload: AnimeDetailPayload): DetailHeroArtwork {
    val offline = payload.offlineArtwork
    val localNamed = parseCoverUrl(offline.backdropAssetHash)
        ?: parseCoverUrl(offline.posterAssetHash)
        ?: parseCoverUrl(offline.coverAssetHash)
    val tmdb = payload.tmdbMetadata
    val cdnBackdrop = Asset.NamedAsset.create(
        ImageUrlBuilder.buildImageUrl(
            cdnUrl = tmdb?.backdropCdnUrl,
            rawPath = tmdb?.backdropPath,
            defaultWidth = "w1280",
        ),
    )
    val cdnFallbackImage = Asset.NamedAsset.create(
        ImageUrlBuilder.buildImageUrl(
            cdnUrl = tmdb?.posterCdnUrl,
            rawPath = tmdb?.posterPath,
            defaultWidth = "w780",
        ),
    )
    val broadcastLogo = Asset.NamedAsset.create(payload.anime.coverUrl)
    // In the offline branch, the scrim flag is set when a backdrop hash is present, even if a
    // later hash supplied the parsed asset.
    return if (localNamed != null) {
        DetailHeroArtwork(
            primary = localNamed,
            fallback = cdnBackdrop ?: cdnFallbackImage ?: broadcastLogo,
            usesBackdropScrim = offline.backdropAssetHash != null,
        )
    } else {
        // Without offline artwork the CDN backdrop is the primary image and may itself be null.
        // DetailHeroImage then draws the fallback alone.
        DetailHeroArtwork(
            primary = cdnBackdrop,
            fallback = cdnFallbackImage ?: broadcastLogo,
            usesBackdropScrim = cdnBackdrop != null,
        )
    }
}

/**
 * The title logo: an offline logo asset when its hash parses, otherwise the CDN logo at w500. When
 * this is null, the caller shows the text title.
 */
fun toPosterImage(payload: AnimeDetailPayload): Asset? {
    val localPoster = parseCoverUrl(payload.offlineArtwork.logoAssetHash)
    if (localPoster != null) return localPoster
    return Asset.NamedAsset.create(
        ImageUrlBuilder.buildImageUrl(
            cdnUrl = payload.tmdbMetadata?.logoCdnUrl,
            rawPath = payload.tmdbMetadata?.logoPath,
            defaultWidth = "w500",
        ),
    )
}

/**
 * The caller's modifier is chained after the paddings, so effects such as the dimming alpha cover
 * the padded box.
 */
@Composable
fun DetailSectionPadding(
    topInset: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = SpacingTokens.horizontalPadding)
                .padding(top = topInset)
                .then(modifier),
    ) {
        content()
    }
}

internal val hazeState = HazeState()

/**
 * Same two words as getStatusLabel, used for the poster badge.
 */
private fun RelatedAnime.statusText(): String = if (isFinished) "完结" else "连载"

private fun dispatchPlayback(
    onPlay: (AnimePlaybackTarget) -> Unit,
    target: AnimePlaybackTarget,
) {
    onPlay(target)
}

// Raises the first flag when requested, otherwise the second one.
private fun raiseFlag(
    useFirst: Boolean,
    firstFlag: MutableState<Boolean>,
    secondFlag: MutableState<Boolean>,
) {
    if (useFirst) {
        firstFlag.value = true
    } else {
        secondFlag.value = true
    }
}

@Composable
private fun PlayActionContent(
    target: AnimePlaybackTarget?,
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(AppIcons.playIcon),
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = AppTheme.colors.onSurface,
        )
        // orEmpty followed by ifBlank means a null target shows 暂无可播放剧集.
        Text(
            text = target?.let(::playbackLabel).orEmpty().ifBlank { "暂无可播放剧集" },
            modifier = Modifier.padding(start = SpacingTokens.Large),
            color = AppTheme.colors.onSurface,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun LazyItemScope.AnimeDetailContentItem(
    details: AnimeDetailPayload,
    episodesExpanded: MutableState<Boolean>,
) {
    DetailSectionPadding(SpacingTokens.ExtraLarge) {
        EpisodeListContent(
            details = details,
            episodesExpanded = episodesExpanded,
        )
    }
}

/**
 * Tappable tag label at least 48 dp tall. withSeparator puts a middle dot before the label for
 * tags shown inline after another.
 */
@Composable
fun DetailTagText(
    label: String,
    withSeparator: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .testTag("anime-detail-tag-$label")
            .debouncedClickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.Medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (withSeparator) {
            Text(
                text = "·",
                color = AppTheme.colors.muted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Text(
            text = label,
            color = AppTheme.colors.secondary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Fallback art for the comic cover: a title-seeded gradient plus the first character drawn large.
 */
@Composable
private fun BoxScope.RelatedComicCoverOverlay(
    comic: RelatedComic,
) {
    Box(
        modifier = Modifier
            .matchParentSize()
            .background(gradientBrushFor(comic.title)),
    )
    HeroFallback(this, comic.title)
}

@Composable
private fun RelatedComicStatusLabel(
    comic: RelatedComic,
) {
    // Only an explicit true counts as finished, so a null isFinished shows 连载.
    Text(
        text = if (comic.isFinished == true) "完结" else "连载",
        modifier = Modifier.padding(
            horizontal = SpacingTokens.Medium,
            vertical = SpacingTokens.Large,
        ),
        color = AppTheme.colors.onSurface,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
    )
}

// Chinese season label for 1..99, null for anything else.
internal fun formatSeasonNumber(seasonNumber: Int): String? {
    // Returns a Chinese season label for 1 to 99 and null for anything else. Examples: 3 gives
    // 第三季, 10 gives 第十季, 15 gives 第十五季, 20 gives 第二十季 and 23 gives 第二十三季; 0 or 100 give null.
    if (seasonNumber !in 1..99) {
        return null
    }

    val digits = listOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
    // Numbers 11 to 19 omit the leading one, and tens with no units omit the trailing digit.
    val text = when {
        seasonNumber < 10 -> digits[seasonNumber]
        seasonNumber == 10 -> "十"
        seasonNumber < 20 -> "十" + digits[seasonNumber % 10]
        else -> {
            val units = seasonNumber % 10
            if (units == 0) {
                digits[seasonNumber / 10] + "十"
            } else {
                digits[seasonNumber / 10] + "十" + digits[units]
            }
        }
    }
    return "第${text}季"
}

/**
 * Null in gives null out. A value whose OfflineAsset constructor throws also gives null, so the
 * caller moves on to the next candidate.
 */
private fun parseCoverUrl(
    coverUrl: String?,
): Asset.OfflineAsset? = coverUrl?.let {
    runCatching { Asset.OfflineAsset(it) }.getOrNull()
}

@Composable
private fun EpisodeListContent(
    details: AnimeDetailPayload,
    episodesExpanded: MutableState<Boolean>,
) {
    val distinctEpisodeCount = details.distinctEpisodes.size
    val expanded = episodesExpanded.value
    val toggleExpanded = remember { { episodesExpanded.value = !episodesExpanded.value } }

    EpisodeSectionHeader(
        distinctEpisodeCount,
        expanded,
        toggleExpanded,
    )
}

/**
 * Loads the primary image. Only when its painter reaches the Error state does it load the fallback
 * into the same bounds; while loading or on success, the primary content is drawn.
 */
@Composable
private fun DetailAsyncImageWithFallback(
    model: Asset,
    fallbackModel: Asset,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    SubcomposeAsyncImage(
        model = model.value,
        contentDescription = "$contentDescription 剧照",
        modifier = modifier,
        contentScale = ContentScale.Crop,
    ) {
        // Collecting the painter state recomposes this content when loading ends.
        val state by painter.state.collectAsState()
        if (state is AsyncImagePainter.State.Error) {
            SubcomposeAsyncImage(
                model = fallbackModel.value,
                contentDescription = "$contentDescription 剧照",
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            SubcomposeAsyncImageContent()
        }
    }
}

/**
 * Draws nothing when there is neither a non-blank description nor any credits (a non-blank
 * director or at least one actor).
 */
@Composable
fun DetailDescription(payload: AnimeDetailPayload) {
    val anime = payload.anime
    val description = anime.description?.takeIf { it.isNotBlank() }
    val director = anime.director
    val actors = anime.actors
    val hasCredits = !director.isNullOrBlank() || actors.isNotEmpty()
    val content = description

    if (content == null && !hasCredits) return

    // Expansion resets when the description or the credits change. The overflow flag resets only
    // with the description.
    val expanded = remember(description, director, actors) { mutableStateOf(false) }
    val overflowed = remember(description) { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium()),
        horizontalAlignment = Alignment.Start,
    ) {
        // Collapsed, the description shows four lines with an ellipsis; expanded, it shows every
        // line.
        if (content != null) {
            Text(
                text = content,
                color = AppTheme.colors.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = if (expanded.value) Int.MAX_VALUE else 4,
                overflow = if (expanded.value) TextOverflow.Clip else TextOverflow.Ellipsis,
                onTextLayout = { result ->
                    // Only a collapsed description tells whether the text is cut off.
                    if (!expanded.value) overflowed.value = result.hasVisualOverflow
                },
            )
        }

        // Credits appear only when expanded, even when there is no description.
        if (expanded.value && hasCredits) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = SpacingTokens.large()),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium()),
                horizontalAlignment = Alignment.Start,
            ) {
                StaffLine("导演", director)
                // At most four actors are shown, joined with middle dots.
                StaffLine("配音", actors.take(4).joinToString(" · ").takeIf { it.isNotBlank() })
            }
        }

        // The toggle shows when the collapsed text is cut off, when there are credits to reveal,
        // or when expanded so it can collapse again.
        if (overflowed.value || hasCredits || expanded.value) {
            Text(
                text = if (expanded.value) "收起简介" else "展开简介",
                modifier = Modifier
                    .align(Alignment.End)
                    .heightIn(min = 48.dp)
                    .testTag("anime-detail-description-toggle")
                    .debouncedClickable {
                        expanded.value = !expanded.value
                    }
                    .padding(horizontal = SpacingTokens.medium()),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** "第N集" from the episode number, else the episode's kind (PV, SP...), else "剧集". */
private fun AnimeEpisode.episodeLabel(): String =
    episodeNumber?.let { "第${it.formatDecimal()}集" } ?: kind?.takeIf { it.isNotBlank() } ?: "剧集"

/**
 * A blank or null title gives an empty string.
 */
private fun AnimeEpisode.episodeTitle(): String = title?.takeIf { it.isNotBlank() }.orEmpty()

/**
 * Draws the episode label and title, plus a watched mark in the top-right corner.
 */
@Composable
fun EpisodeCardContent(
    watched: Boolean,
    selected: Boolean,
    episode: AnimeEpisode,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = SpacingTokens.small(),
                    vertical = SpacingTokens.medium(),
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = episode.episodeLabel(),
                color = if (selected) MaterialTheme.colorScheme.primary else AppTheme.colors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // minLines 2 keeps every card the same height, whether or not the title wraps.
            Text(
                text = episode.episodeTitle(),
                modifier = Modifier.padding(top = SpacingTokens.large()),
                color = if (selected) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    AppTheme.colors.textSecondary
                },
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                minLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The watched mark is hidden on the selected card, whose stateDescription already says so.
        if (watched && !selected) {
            Icon(
                painter = painterResource(AppIcons.badge),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(SpacingTokens.medium())
                    .size(12.dp),
                tint = AppTheme.colors.textSecondary,
            )
        }
    }
}

@Composable
private fun DetailFormatBadge(
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.extraSmall,
        color = colors.mediaElevated.copy(alpha = 0.68f),
        border = BorderStroke(0.8.dp, colors.onMedia.copy(alpha = 0.22f)),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(
                horizontal = SpacingTokens.horizontalInset,
                vertical = SpacingTokens.verticalInset,
            ),
            color = colors.onMedia,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A tag-labeled option that exposes its selection to screen readers and switches between primary
 * bold and muted text.
 */
@Composable
private fun EpisodeSortOption(
    text: String,
    selected: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // The test tag and semantics come before the click handler in the chain.
    val modifier = Modifier
        .heightIn(min = 48.dp)
        .testTag(tag)
        .semantics {
            this.selected = selected
        }
    Box(
        modifier = modifier.debouncedClickable(
            onClick = onClick,
        ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            color = if (selected) {
                MaterialTheme.colorScheme.primary
            } else {
                AppTheme.colors.text3
            },
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * The hero image with a scrim on top; usesBackdropScrim picks one of the two scrim shapes in
 * buildScrimBrush.
 */
@Composable
private fun DetailHero(
    data: AnimeDetailPayload,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    val anime = data.anime
    // The artwork is recomputed on every composition of the hero.
    val backdrop = toBackdropPair(data)
    val isDark = backdrop.usesBackdropScrim
    val backgroundColor = MaterialTheme.colorScheme.background
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.TopStart,
    ) {
        DetailHeroImage(
            title = anime.title,
            primary = backdrop.primary,
            fallback = backdrop.fallback,
            backgroundColor = backgroundColor,
            modifier = Modifier.matchParentSize(),
        )
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    buildScrimBrush(backgroundColor, isDark),
                ),
        )
    }
}

/**
 * Ascending and descending options. Each reports the order it stands for, not a toggle.
 */
@Composable
private fun EpisodeSortRow(
    descending: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        EpisodeSortOption(
            text = "正序",
            selected = !descending,
            tag = "anime-detail-sort-ascending",
            onClick = { onToggle(false) },
        )
        EpisodeSortOption(
            text = "倒序",
            selected = descending,
            tag = "anime-detail-sort-descending",
            onClick = { onToggle(true) },
        )
    }
}

@Composable
fun DetailHeroImage(
    title: String,
    primary: Asset?,
    fallback: Asset?,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
) {
    // The test tag reads "hero-cover" whenever primary is null, even when fallback is also
    // null and only the title fallback shows. The scrim brush is the Box background, so it sits
    // behind whichever image is drawn.
    Box(
        modifier = modifier
            .testTag(if (primary != null) "anime-detail-hero-tmdb" else "anime-detail-hero-cover")
            .background(brush = createScrimBrush(backgroundColor, AppTheme.colors.heroGradient)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Prefer the primary image, then the fallback, then the plain title fallback.
        when {
            // With both assets present, the nested loader switches to the fallback only when the
            // primary load fails.
            primary != null && fallback != null -> {
                DetailAsyncImageWithFallback(
                    model = primary,
                    fallbackModel = fallback,
                    contentDescription = title,
                    modifier = Modifier.matchParentSize(),
                )
            }

            (primary ?: fallback) != null -> {
                XfdmCoverImage(
                    title = title,
                    cover = primary ?: fallback,
                    modifier = Modifier.matchParentSize(),
                    contentDescription = "$title 封面",
                    placeholder = {
                        HeroFallback(this, title = title)
                    },
                )
            }

            else -> {
                HeroFallback(this, title = title)
            }
        }
    }
}

/**
 * Width and height of the round favorite button, matching the download button.
 */
private val FavoriteButtonSize = 48.dp

/**
 * Shows the subtitle line from formatSubtitle; an empty subtitle draws nothing.
 */
@Composable
internal fun DetailHeroMeta(data: AnimeDetailPayload) {
    val subtitle = formatSubtitle(data.anime)
    if (subtitle.isEmpty()) return
    Text(
        text = subtitle,
        style = MaterialTheme.typography.labelMedium,
        color = AppTheme.colors.subtleContent,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Reflects the status and reports taps only; active means any non-null status.
 */
@Composable
internal fun FavoriteStatusButton(
    status: FavoriteStatus?,
    onToggle: () -> Unit,
) {
    // Filled heart, tinted container and no border when active; outlined heart with a border
    // otherwise.
    val active = status != null
    val heartScale = remember { Animatable(1f) }
    val poppedOnce = remember { mutableStateOf(false) }

    // The first run only records the initial state; later switches to a favorite make the heart pop.
    LaunchedEffect(active) {
        if (!poppedOnce.value) {
            poppedOnce.value = true
            return@LaunchedEffect
        }
        if (!active) {
            return@LaunchedEffect
        }
        // snapTo cancels any pop still running. The keyframes go from 1.0 at 0 ms up to 1.2 at 140
        // ms with the pop easing, then back to 1.0 at 350 ms.
        heartScale.snapTo(1f)
        heartScale.animateTo(
            targetValue = 1f,
            animationSpec =
                keyframes {
                    durationMillis = 350
                    1f at 0
                    1.2f at 140 using MotionTokens.popEasing
                    1f at 350
                },
        )
    }
    Surface(
        modifier =
            Modifier
                .width(FavoriteButtonSize)
                .height(FavoriteButtonSize)
                .testTag("anime-detail-favorite-button")
                .debouncedClickable(onClick = { onToggle() }),
        shape = CircleShape,
        color = if (active) AppTheme.colors.accentContainer else Color.Transparent,
        border =
            if (active) {
                null
            } else {
                BorderStroke(
                    width = 0.8.dp,
                    color = AppTheme.colors.outline,
                )
            },
    ) {
        Box(
            contentAlignment = Alignment.Center,
        ) {
            // The content description names the current status when active.
            Icon(
                painter = painterResource(if (active) AppIcons.favoriteFilled else AppIcons.favoriteOutlined),
                contentDescription = if (active) "收藏状态：${status.favoriteStatusLabel()}" else "加入收藏",
                tint = if (active) MaterialTheme.colorScheme.primary else AppTheme.colors.subtleContent,
                modifier =
                    Modifier
                        .size(20.dp)
                        .graphicsLayer {
                            // The scale is read inside the layer block, so the pop redraws the
                            // icon without recomposing the button.
                            scaleX = heartScale.value
                            scaleY = heartScale.value
                        },
            )
        }
    }
}

/**
 * A NaN width, which is what Dp.Unspecified holds, means no cap. Otherwise widthIn comes first: a
 * 1000 dp screen gets 760 dp for ContentMaxWidth, and a 400 dp screen gets the full 400 dp.
 */
fun Modifier.fillMaxWidthUpTo(maxWidth: Dp): Modifier {
    if (maxWidth.value.isNaN()) {
        return fillMaxWidth()
    }
    return widthIn(max = maxWidth).fillMaxWidth()
}

/**
 * When true: a dark band at the top fading out by 24%, clear through the middle, then blending
 * into the background by the bottom edge. When false: a longer fade that reaches 72% background at
 * 48% height and is solid from 72%, hiding more of the image.
 */
fun buildScrimBrush(
    backgroundColor: Color,
    hasPoster: Boolean,
): Brush =
    if (hasPoster) {
        Brush.verticalGradient(
            0f to AppColors.palette().scrim.copy(alpha = 0.45f),
            0.24f to Color.Transparent,
            0.5f to Color.Transparent,
            1f to backgroundColor,
        )
    } else {
        Brush.verticalGradient(
            0f to AppColors.palette().scrim.copy(alpha = 0.44f),
            0.22f to AppColors.palette().scrim.copy(alpha = 0.12f),
            0.48f to backgroundColor.copy(alpha = 0.72f),
            0.72f to backgroundColor,
            1f to backgroundColor,
        )
    }

/**
 * Title first, then the number, then 剧集. This is the reverse of episodeLabel, which puts the
 * number first.
 */
fun episodeDisplayTitle(episode: AnimeEpisode): String {
    episode.title?.takeUnless { it.isBlank() }?.let { return it }
    episode.episodeNumber?.let { number ->
        return "第${number.formatDecimal()}集"
    }
    return "剧集"
}

/**
 * Examples: finished with 12 total gives 全 12 集; 5 current of 12 gives 更新至 5 / 12; 5 current with
 * no total gives 更新至 5 集. With no counts the result is empty.
 */
fun seasonProgressText(detail: AnimeDetail): String =
    when {
        detail.isFinished && detail.totalEpisodes != null -> "全 ${detail.totalEpisodes} 集"
        detail.currentEpisodes != null && detail.totalEpisodes != null -> {
            val current = detail.currentEpisodes
            val total = detail.totalEpisodes
            "更新至 $current / $total"
        }
        detail.currentEpisodes != null -> "更新至 ${detail.currentEpisodes} 集"
        else -> ""
    }

/**
 * Wraps the list in pull-to-refresh and lays the offline notice over the top center of the
 * scaffold's box.
 */
@Composable
private fun DetailScaffoldContent(
    state: AnimeDetailUiState,
    onRefresh: () -> Unit,
    topInset: Dp,
    content: AnimeDetailUiState.Content,
    onSeasonClick: (Long) -> Unit,
    onTagClick: (String) -> Unit,
    onAnimeClick: (Long) -> Unit,
    onEpisodeClick: (AnimePlaybackTarget) -> Unit,
    onFavoriteClick: (FavoriteStatus?) -> Unit,
    onSeasonDetailsClick: () -> Unit,
    onRelatedClick: (RelatedComic) -> Unit,
    isSignedIn: Boolean,
    boxScope: BoxScope,
) {
    // The inset plus a large gap plus the 44 dp button size puts the refresh indicator just below
    // the round top buttons.
    val pullRefreshTopOffset = topInset + SpacingTokens.large + ContentTopInset
    // Refreshing is read from the latest state, not from the content being drawn.
    val isRefreshing = state is AnimeDetailUiState.Content && state.isRefreshing
    XfdmPullToRefreshBox(
        refreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier
            .fillMaxSize()
            .testTag("anime-detail-pull-to-refresh"),
        indicatorTopPadding = pullRefreshTopOffset,
    ) {
        PullToRefreshContent(
            state = content,
            topInset = topInset,
            onSeasonClick = onSeasonClick,
            onTagClick = onTagClick,
            onAnimeClick = onAnimeClick,
            onEpisodeClick = onEpisodeClick,
            onFavoriteClick = onFavoriteClick,
            onSeasonDetailsClick = onSeasonDetailsClick,
            onRelatedClick = onRelatedClick,
            isSignedIn = isSignedIn,
        )
    }
    // The top padding is the pull-to-refresh offset plus one more SpacingTokens.large, so the
    // notice sits just below the refresh indicator.
    XfdmOfflineNoticePill(
        message = content.message,
        modifier = with(boxScope) { Modifier.align(Alignment.TopCenter) }
            .padding(top = topInset + SpacingTokens.large + ContentTopInset + SpacingTokens.large),
    )
}

/**
 * Maps the screen's callbacks onto AnimeDetailContent's parameters and derives the layout values.
 */
@Composable
private fun PullToRefreshContent(
    state: AnimeDetailUiState.Content,
    topInset: Dp,
    onSeasonClick: (Long) -> Unit,
    onTagClick: (String) -> Unit,
    onAnimeClick: (Long) -> Unit,
    onEpisodeClick: (AnimePlaybackTarget) -> Unit,
    onFavoriteClick: (FavoriteStatus?) -> Unit,
    onSeasonDetailsClick: () -> Unit,
    onRelatedClick: (RelatedComic) -> Unit,
    isSignedIn: Boolean,
) {
    val payload = state.payload
    // compact is true below 600 dp of screen width. The play button sends the payload's playback
    // target unchanged. A tap on an episode that no source lists does nothing.
    AnimeDetailContent(
        payload = payload,
        selectedId = state.switchingToAnimeId,
        compact = LocalConfiguration.current.screenWidthDp < 600,
        heroHeight = CoverHeight + topInset,
        topInset = topInset,
        onSeasonSelect = onSeasonClick,
        onSeriesScroll = onSeasonClick,
        onSeriesSelect = onAnimeClick,
        // An episode tap plays that episode from the start, on the source that carries it (the
        // playback target's source first).
        onEpisodeTap = { episode -> episodePlaybackTarget(payload, episode)?.let(onEpisodeClick) },
        onFavoriteChange = onFavoriteClick,
        onPlay = { payload.playbackTarget?.let(onEpisodeClick) },
        onRelatedClick = onAnimeClick,
        onTagClick = onTagClick,
        onDownloadClick = onSeasonDetailsClick,
        onComicClick = onRelatedClick,
        isSignedIn = isSignedIn,
    )
}

/** The playback target for one episode: the source holding it, starting at the beginning. */
private fun episodePlaybackTarget(payload: AnimeDetailPayload, episode: AnimeEpisode): AnimePlaybackTarget? {
    val current = payload.playbackTarget
    // Tapping the episode the saved progress points at continues it.
    if (current != null && current.episodeId == episode.episodeId) return current
    // The search prefers the target's source when it lists the episode, then any source that lists
    // it; with no such source the result is null. Example: target on source A, tapped episode only
    // in B, so B is used.
    val source = payload.sources.firstOrNull { it.code == current?.sourceCode && it.episodes.any { e -> e.episodeId == episode.episodeId } }
        ?: payload.sources.firstOrNull { it.episodes.any { e -> e.episodeId == episode.episodeId } }
        ?: return null
    return AnimePlaybackTarget(
        kind = AnimePlaybackKind.Start,
        sourceId = source.id,
        sourceCode = source.code,
        sourceName = source.name,
        episodeId = episode.episodeId,
        episodeTitle = episode.title,
        startPositionMs = null,
    )
}

/**
 * Shows the logo at 82% width and 66 dp tall, or the text title when there is no logo.
 */
@Composable
fun DetailLogoTitle(
    animeTitle: String,
    sourceBadgeText: String?,
    titleLogo: Asset?,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        // A null logo falls straight to the text title; a logo that fails to load shows the title
        // from DetailLogoContent.
        if (titleLogo == null) {
            renderDetailTextTitle(animeTitle)
        } else {
            DetailLogoWithShadow(
                logo = titleLogo,
                title = animeTitle,
                modifier = Modifier
                    .fillMaxWidth(0.82f)
                    .height(66.dp),
            )
        }
        // When the logo image replaces the title, the title text is shown below it instead of the source badge.
        val badge = (if (titleLogo != null) animeTitle else sourceBadgeText)?.takeIf(String::isNotBlank)
        if (!badge.isNullOrBlank()) {
            Text(
                text = badge,
                style = MaterialTheme.typography.bodySmall,
                color = AppTheme.colors.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The same remembered request feeds both images, so both apply the same transformation.
 */
@Composable
private fun DetailLogoWithShadow(
    logo: Asset,
    title: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Rebuilt only when the context or the logo value changes.
    val request = remember(context, logo.value) {
        coil3.request.ImageRequest.Builder(context)
            .data(logo.value)
            .transformations(TrimTransparentLogoStartTransformation)
            .build()
    }
    Box(
        modifier = modifier.testTag("anime-detail-title-logo-shadow"),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Shadow copy: offset 2 by 3 dp, blurred 3 dp, tinted, at 55% alpha, and hidden from
        // screen readers.
        AsyncImage(
            model = request,
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .offset(x = 2.dp, y = 3.dp)
                .blur(3.dp),
            alignment = Alignment.CenterStart,
            contentScale = ContentScale.Fit,
            alpha = 0.55f,
            colorFilter = ColorFilter.tint(AppTheme.colors.surface.copy(alpha = 0.5f)),
        )
        // Sharp copy drawn on top; it carries the title as its content description.
        SubcomposeAsyncImage(
            model = request,
            contentDescription = title,
            modifier = Modifier
                .fillMaxSize()
                .testTag("anime-detail-title-logo"),
            alignment = Alignment.CenterStart,
            contentScale = ContentScale.Fit,
        ) {
            DetailLogoContent(title, this)
        }
    }
}

/**
 * Huge faint first character of the title in the bottom-right corner; an empty title gives empty
 * text.
 */
@Composable
private fun HeroFallback(
    boxScope: BoxScope,
    title: String,
) {
    Text(
        text = title.firstOrNull()?.toString().orEmpty(),
        color = AppTheme.colors.onSurface.copy(alpha = 0.14f),
        fontSize = 172.sp,
        lineHeight = 172.sp,
        fontWeight = FontWeight.Black,
        modifier = with(boxScope) { Modifier.align(Alignment.BottomEnd) }
            .padding(end = SpacingTokens.large),
    )
}

/**
 * On Success it draws the logo, on Error the title as text, on Loading an empty full-size box. Any
 * other state draws nothing.
 */
@Composable
private fun DetailLogoContent(
    title: String,
    scope: SubcomposeAsyncImageScope,
) {
    when (val state = scope.painter.state.collectAsState().value) {
        is coil3.compose.AsyncImagePainter.State.Success -> scope.SubcomposeAsyncImageContent()
        is coil3.compose.AsyncImagePainter.State.Error -> {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
                color = AppTheme.colors.onSurface,
                fontWeight = FontWeight.Black,
            )
        }

        else -> {
            // The empty box reserves the space while the logo loads.
            if (state is coil3.compose.AsyncImagePainter.State.Loading) {
                Box(modifier = Modifier.fillMaxSize())
            }
        }
    }
}

/**
 * Negative input clamps to zero. Minutes are not wrapped into hours: 125000 ms reads 02:05 and
 * 3725000 ms reads 62:05.
 */
fun formatDuration(durationMs: Int): String {
    val totalSeconds = max(durationMs / 1000, 0)
    return "%02d:%02d".format((totalSeconds / 60), (totalSeconds % 60))
}

/**
 * palette must hold at least two colors: index 0 sits at the top and index 1 at 55%, and the
 * gradient then fades into surface at the bottom.
 */
fun createScrimBrush(surface: Color, palette: List<Color>): Brush = Brush.verticalGradient(
    0.0f to palette[0],
    0.55f to palette[1],
    1.0f to surface,
)

/**
 * Season label with a 48 dp minimum height, bold primary text when selected, and a screen-reader
 * state.
 */
@Composable
fun SeriesSeasonText(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            // 给读屏提供选中状态和当前作品说明。
            .semantics {
                this.selected = selected
                stateDescription = if (selected) "当前系列作品" else "系列作品"
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (selected) MaterialTheme.colorScheme.primary else AppTheme.colors.mutedText,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
