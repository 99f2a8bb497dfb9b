package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmCoverImage
import icons.AppIcons
import theme.SpacingTokens
import theme.XfdmCadenceTheme
import anime.detail.AnimeDetail
import anime.detail.AnimeDetailPayload
import anime.detail.RelatedComic

private val ContentMaxWidth = 760.dp
private val TopBarHeight = 44.dp
private val CoverHeight = 256.dp
private val PosterWidth = 112.dp

@Composable
private fun DetailStatusBadge(text: String) {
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
) {
    XfdmCard(
        modifier = Modifier.padding(horizontal = SpacingTokens.lg),
        onClick = {},
    ) {
        Row(
            modifier = Modifier.padding(SpacingTokens.lg),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The poster size is fixed, and both children fill it through matchParentSize. Clip
            // comes before border, so the image corners follow the same small shape as the
            // outline.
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
                XfdmCoverImage(
                    title = comic.title,
                    url = comic.coverUrl,
                    modifier = Modifier.matchParentSize(),
                ) {
                    // Passes the cover image's content scope so the overlay can lay out against
                    // the image.
                    RelatedComicCoverOverlay(
                        comic = comic,
                        scope = this,
                    )
                }
                // Box children draw in order, so this gradient sits over the cover image but under
                // the status label. It runs from a light primary tint at the top to a darker scrim
                // at the bottom.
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
                // Declared last so the status label draws above both the cover and the gradient.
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

            // The weight gives this column all width left between the poster and the trailing
            // icon. Titles longer than that are cut to one line with an ellipsis.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Surface(
                    shape = MaterialTheme.shapes.extraSmall,
                    color = XfdmCadenceTheme.colors.surface,
                ) {
                    XfdmBrandRow(
                        textStyle = MaterialTheme.typography.labelMedium,
                        iconSize = 16.dp,
                    )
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
                // If there is no latest chapter title, the relation type is shown instead, so this
                // line never stays empty.
                Text(
                    modifier = Modifier.padding(top = SpacingTokens.xl),
                    text = comic.latestChapterTitle ?: comic.relationType,
                    color = XfdmCadenceTheme.colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Decorative only, so it has no content description.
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
 * The label depends only on isFinished; there is no third state.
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
    onFavoriteSelected: (FavoriteStatus) -> Unit,
    onPlayClick: () -> Unit,
    expanded: Boolean,
    onToggleExpandedPrimary: MutableState<Boolean>,
    onToggleExpandedSecondary: MutableState<Boolean>,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The cover grows with headerOffset, and the spacer below subtracts the same offset, so
        // the overlap stays fixed. With offset 0 the cover is 256dp and the spacer 144dp. With
        // offset 20dp they are 276dp and 164dp; both cases leave 112dp of overlap.
        DetailHeaderCover(
            payload = payload,
            height = CoverHeight + headerOffset,
            modifier = Modifier.align(Alignment.TopCenter),
        )

        // The content is capped at 760dp and centered, while the cover behind it spans the full
        // width.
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
                modifier = Modifier.padding(horizontal = SpacingTokens.xs),
            )

            // The opaque background hides whatever part of the cover reaches below the title
            // block, so meta text never draws over the image.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background)
                    .padding(horizontal = SpacingTokens.xs)
                    .padding(top = SpacingTokens.md),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.sm),
            ) {
                DetailMetaAndScore(
                    payload = payload,
                    onTagClick = onTagClick,
                )

                DetailDescription(payload = payload)

                // The lambda is rebuilt only when expanded or the primary state changes, so the
                // description toggle keeps the same instance across other recompositions. The
                // secondary state goes in as first and the primary as second.
                val onToggle = remember(expanded, onToggleExpandedPrimary) {
                    {
                        toggleStatePair(
                            expanded = expanded,
                            first = onToggleExpandedSecondary,
                            second = onToggleExpandedPrimary,
                        )
                    }
                }
                DetailActions(
                    payload = payload,
                    onFavoriteSelected = onFavoriteSelected,
                    onToggleDescription = onToggle,
                    onPlayClick = onPlayClick,
                )
            }
        }
    }
}
