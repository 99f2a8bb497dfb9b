package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.SubcomposeAsyncImageContent
import coil3.compose.SubcomposeAsyncImageScope
import coil3.request.p
import com.obnetor.xfdm.core.ui.component.Asset
import com.obnetor.xfdm.core.ui.component.XfdmOfflineNoticePill
import com.obnetor.xfdm.core.ui.component.XfdmPullToRefreshBox
import theme.AppTheme
import theme.SpacingTokens
import kotlin.math.max

/**
 * Both the refresh indicator offset and the offline notice padding use this inset.
 */
private val ContentTopInset = 44.dp

@Composable
private fun DetailScaffoldContent(
    state: AnimeDetailUiState,
    onRefresh: () -> Unit,
    topInset: Dp,
    content: AnimeDetailUiState,
    canLoadMoreEpisodes: Boolean,
    primaryActionClearance: Dp,
    onWatchEpisode: (String) -> Unit,
    onSwitchSource: (String) -> Unit,
    onAddToPlaylist: (String) -> Unit,
    onPlayVideo: (String) -> Unit,
    onSaveOffline: (String) -> Unit,
    onLoadMoreEpisodes: () -> Unit,
    onGenreClick: (String) -> Unit,
    boxScope: BoxScope,
) {
    // This sum must stay in step with the offline notice padding below, which adds one more
    // SpacingTokens.large to it.
    val pullRefreshTopOffset = topInset + SpacingTokens.large + ContentTopInset
    // Any state other than Content never shows the refresh indicator.
    val isRefreshing = state is AnimeDetailUiState.Content && state.isRefreshing
    XfdmPullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier
            .fillMaxSize()
            .testTag("anime-detail-pull-to-refresh"),
        topOffset = pullRefreshTopOffset,
    ) {
        PullToRefreshContent(
            state = content,
            canLoadMoreEpisodes = canLoadMoreEpisodes,
            topInset = topInset,
            primaryActionClearance = primaryActionClearance,
            onWatchEpisode = onWatchEpisode,
            onSwitchSource = onSwitchSource,
            onAddToPlaylist = onAddToPlaylist,
            onPlayVideo = onPlayVideo,
            onSaveOffline = onSaveOffline,
            onLoadMoreEpisodes = onLoadMoreEpisodes,
            onGenreClick = onGenreClick,
            boxScope = this,
        )
    }
    // Throws ClassCastException unless content is AnimeDetailUiState.Content. The top padding is
    // the pull-to-refresh offset plus one more SpacingTokens.large, so the notice sits just below
    // the refresh indicator.
    XfdmOfflineNoticePill(
        message = (content as AnimeDetailUiState.Content).message,
        modifier = with(boxScope) { Modifier.align(Alignment.TopCenter) }
            .padding(top = topInset + SpacingTokens.large + ContentTopInset + SpacingTokens.large),
    )
}

@Composable
private fun PullToRefreshContent(
    state: AnimeDetailUiState,
    canLoadMoreEpisodes: Boolean,
    topInset: Dp,
    primaryActionClearance: Dp,
    onWatchEpisode: (String) -> Unit,
    onSwitchSource: (String) -> Unit,
    onAddToPlaylist: (String) -> Unit,
    onPlayVideo: (String) -> Unit,
    onSaveOffline: (String) -> Unit,
    onLoadMoreEpisodes: () -> Unit,
    onGenreClick: (String) -> Unit,
    boxScope: BoxScope,
) {
    // Callers must pass AnimeDetailUiState.Content here. Any other state throws
    // ClassCastException.
    val contentState = state as AnimeDetailUiState.Content
    AnimeDetailContent(
        payload = contentState.payload,
        switchingToAnimeId = contentState.switchingToAnimeId,
        canLoadMoreEpisodes = canLoadMoreEpisodes,
        topInset = topInset,
        primaryActionClearance = primaryActionClearance,
        onWatchEpisode = onWatchEpisode,
        onSwitchSource = onSwitchSource,
        onAddToPlaylist = onAddToPlaylist,
        onPlayVideo = onPlayVideo,
        onSaveOffline = onSaveOffline,
        onLoadMoreEpisodes = onLoadMoreEpisodes,
        onGenreClick = onGenreClick,
    )
}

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

@Composable
private fun DetailLogoWithShadow(
    logo: Asset,
    title: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The request is rebuilt only when the context or logo value changes. The shadow layer and the
    // main image share this one request.
    val request = remember(context, logo.value) {
        coil3.request.ImageRequest.Builder(context)
            .data(logo.value)
            .p(TitleLogoRequestConfig)
            .build()
    }
    Box(
        modifier = modifier.testTag("anime-detail-title-logo-shadow"),
        contentAlignment = Alignment.CenterStart,
    ) {
        // This is the blurred drop-shadow layer, shifted 2dp right and 3dp down. It has no
        // contentDescription, so accessibility services announce only the title on the main image.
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

@Composable
private fun DetailLogoContent(
    title: String,
    scope: SubcomposeAsyncImageScope,
) {
    // On Success the loaded image is drawn, and on Error the title is drawn as text. Loading keeps
    // an empty full-size box so the layout does not collapse. Any other state draws nothing.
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
            if (state is coil3.compose.AsyncImagePainter.State.Loading) {
                Box(modifier = Modifier.fillMaxSize())
            }
        }
    }
}

fun formatDuration(durationMs: Int): String {
    // Integer division drops the leftover milliseconds, and negative input is clamped to 0. For
    // example, 125999 ms becomes 125 s, which formats as "02:05".
    val totalSeconds = max(durationMs / 1000, 0)
    // Minutes are not wrapped into hours, so 3600000 ms formats as "60:00".
    return "%02d:%02d".format((totalSeconds / 60), (totalSeconds % 60))
}

/**
 * The palette needs at least two colors, or this throws IndexOutOfBoundsException. Colors after
 * the second are ignored. The gradient always ends at the surface color.
 */
fun createScrimBrush(surface: Color, palette: List<Color>): Brush = Brush.verticalGradient(
    0.0f to palette[0],
    0.55f to palette[1],
    1.0f to surface,
)
