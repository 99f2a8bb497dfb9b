package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.SubcomposeAsyncImageContent
import com.obnetor.xfdm.core.ui.component.Asset
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import dev.chrisbanes.haze.e
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens
import anime.detail.AnimeDetailPayload
import anime.detail.AnimePlaybackTarget
import anime.detail.RelatedAnime
import anime.detail.RelatedComic

/**
 * A single instance created once and shared by every caller in the module.
 */
internal val hazeState: e = e()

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
        writeState(firstFlag, true)
    } else {
        writeOtherState(secondFlag, true)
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
        Text(
            text = target?.playbackLabel().orEmpty().ifBlank { "暂无可播放剧集" },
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

@Composable
private fun BoxScope.RelatedComicCoverOverlay(
    comic: RelatedComic,
) {
    Box(
        modifier = Modifier
            .matchParentSize()
            .background(gradientBrushFor(comic.title)),
    )
    // Drawn after the gradient, so it sits on top of it.
    HeroFallback(comic.title)
}

@Composable
private fun RelatedComicStatusLabel(
    comic: RelatedComic,
) {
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
private fun formatSeasonNumber(seasonNumber: Int): String? {
    // Values outside 1..99 return null, so the digit lookups below never index past the table.
    if (seasonNumber !in 1..99) {
        return null
    }

    val digits = listOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
    val text = when {
        seasonNumber < 10 -> digits[seasonNumber]
        seasonNumber == 10 -> "十"
        // 11..19 take no leading digit: 14 gives "十四".
        seasonNumber < 20 -> "十" + digits[seasonNumber % 10]
        else -> {
            val units = seasonNumber % 10
            if (units == 0) {
                // Whole tens drop the units digit: 20 gives "二十".
                digits[seasonNumber / 10] + "十"
            } else {
                // 35 gives "三十五".
                digits[seasonNumber / 10] + "十" + digits[units]
            }
        }
    }
    // 3 gives "第三季".
    return "第${text}季"
}

private fun parseCoverUrl(
    coverUrl: String?,
): Asset.OfflineAsset? = coverUrl?.let {
    // Any exception while building the asset yields null, the same result as a null URL.
    runCatching { Asset.OfflineAsset(it) }.getOrNull()
}

@Composable
private fun EpisodeListContent(
    details: AnimeDetailPayload,
    episodesExpanded: MutableState<Boolean>,
) {
    val distinctEpisodeCount = details.distinctEpisodes.size
    val expanded = readState(episodesExpanded)
    // Remembered without keys, so the lambda keeps one identity across recompositions and keeps
    // the state object from the first composition.
    val toggleExpanded = remember { { toggleExpanded(episodesExpanded) } }

    EpisodeCountHeader(
        distinctEpisodeCount,
        expanded,
        toggleExpanded,
    )
}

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
        // Collecting the painter state recomposes this block each time the load moves between
        // states.
        val state by painter.state.collectAsState()
        // Only an Error state requests the fallback; loading and success both draw the primary
        // painter. The nested image has no content block of its own, so a failing fallback is not
        // retried.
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
