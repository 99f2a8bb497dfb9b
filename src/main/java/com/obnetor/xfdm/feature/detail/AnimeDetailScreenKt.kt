package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import anime.detail.AnimeDetailPayload
import anime.detail.ImageUrlBuilder
import anime.detail.RelatedAnime
import com.obnetor.xfdm.core.ui.component.Asset
import effects.DanmakuStyle
import effects.hazeSource
import theme.SpacingTokens

/**
 * Reading this before it is assigned throws.
 */
lateinit var hazeState: dev.chrisbanes.haze.e

@Composable
fun DetailScaffold(
    topInset: Dp,
    bottomInset: Dp,
    onBack: () -> Unit,
    onMore: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val danmakuStyle = remember { DanmakuStyle() }
    Box(modifier = Modifier.fillMaxSize()) {
        // Only the content is the blur source, so the top actions never blur themselves.
        Box(
            modifier = Modifier.fillMaxSize().hazeSource(danmakuStyle),
        ) {
            content()
        }
        // Declared after the content so it draws above it.
        DetailTopActions(
            topInset = topInset,
            onBack = onBack,
            onMore = onMore,
            danmakuStyle = danmakuStyle,
            modifier =
                Modifier
                    .align(Alignment.TopCenter),
        )
        Spacer(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .height(bottomInset),
        )
    }
}

@Composable
fun RelatedAnimeGrid(
    items: List<RelatedAnime>,
    onClick: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
    ) {
        // The last row holds one to three cards. An empty list draws no rows.
        for (row in items.chunked(3)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { related ->
                    RelatedPosterCard(
                        title = related.title,
                        coverUrl = related.coverUrl,
                        statusText = statusText(related),
                        metaLine = formatMetaLine(related),
                        onClick = { onClick(related.id) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Fill short rows so every card keeps the same width
                repeat(3 - row.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

fun formatMetaLine(related: RelatedAnime): String {
    val year = related.releaseYear?.toString()
    val score = related.bangumiScore?.let { "%.1f分".format(it) }
    // For example, 2023 and 8.24 give "2023 · 8.2分". A missing part is dropped, and both missing
    // gives an empty string.
    return listOfNotNull(year, score).joinToString(" \u00B7 ")
}

/**
 * Local artwork always wins, preferring backdrop, then poster, then cover. The wide layout is used
 * only when the chosen image is a real backdrop, either local or from the CDN.
 */
fun toBackdropPair(payload: AnimeDetailPayload): DetailHeroArtwork {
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
    // With a local image, the CDN backdrop, then the CDN poster, then the broadcast cover serve as
    // fallbacks.
    return if (localNamed != null) {
        DetailHeroArtwork(
            currentImage = localNamed,
            fallbackImage = cdnBackdrop ?: cdnFallbackImage ?: broadcastLogo,
            useRealmLayout = offline.backdropAssetHash != null,
        )
    } else {
        // No local art, so the CDN backdrop leads and the poster or cover backs it up.
        DetailHeroArtwork(
            currentImage = cdnBackdrop,
            fallbackImage = cdnFallbackImage ?: broadcastLogo,
            useRealmLayout = cdnBackdrop != null,
        )
    }
}

/**
 * Prefers the local thumbnail, then the CDN logo at w500. Returns null when neither exists.
 */
fun toPosterImage(payload: AnimeDetailPayload): Asset? {
    val localPoster = parseCoverUrl(payload.offlineArtwork.thumbnailAssetHash)
    if (localPoster != null) return localPoster
    return Asset.NamedAsset.create(
        ImageUrlBuilder.buildImageUrl(
            cdnUrl = payload.tmdbMetadata?.logoCdnUrl,
            rawPath = payload.tmdbMetadata?.logoPath,
            defaultWidth = "w500",
        ),
    )
}

@Composable
fun DetailSectionPadding(
    topInset: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes after the padding, so it acts on the padded inner area.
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
