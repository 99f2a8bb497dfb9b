package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.obnetor.xfdm.core.ui.component.CoverImage
import com.obnetor.xfdm.core.ui.component.XfdmCoverImage
import theme.AppTheme

@Composable
fun DetailHeroImage(
    title: String,
    tmdbImage: CoverImage?,
    coverImage: CoverImage?,
    scrimColor: Long,
    modifier: Modifier = Modifier,
) {
    // The test tag reads "hero-cover" whenever tmdbImage is null, even when coverImage is also
    // null and only the title fallback shows. The scrim brush is the Box background, so it sits
    // behind whichever image is drawn.
    Box(
        modifier = modifier
            .testTag(if (tmdbImage != null) "anime-detail-hero-tmdb" else "anime-detail-hero-cover")
            .background(brush = createScrimBrush(scrimColor, AppTheme.colors.accent)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Prefer the TMDB image, then the cover, then the plain title fallback.
        when {
            tmdbImage != null -> {
                // coverImage is forwarded here as well and may still be null.
                DetailAsyncImageWithFallback(
                    tmdbImage = tmdbImage,
                    coverImage = coverImage,
                    title = title,
                    modifier = Modifier.matchParentSize(),
                )
            }

            coverImage != null -> {
                XfdmCoverImage(
                    title = title,
                    image = coverImage,
                    modifier = Modifier.matchParentSize(),
                    contentDescription = "$title 封面",
                    fallbackContent = {
                        HeroFallback(title = title)
                    },
                )
            }

            else -> {
                HeroFallback(title = title)
            }
        }
    }
}
