/*
 * Renders a tappable poster tile: a box at the given aspect ratio holding the cover image, with
 * the title in a fixed two-line slot below it. The placeholder slot passed to XfdmCoverImage draws
 * a two-hue gradient built from the title, with the title's initial in the bottom-end corner. Two
 * overlays are optional. A score surface sits at the top end and uses RowScoreBadge for its icon
 * and number. A text badge sits at the bottom start over a legibility scrim.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

/**
 * Formats the score to one decimal place with the default locale. For example, 8.0 shows as "8.0"
 * and 7.46 as "7.5". Some locales use a comma as the decimal separator.
 */
@Composable
fun RowScoreBadge(score: Double) {
    val extended = AppTheme.extendedColors
    val spacing = SpacingTokens
    Row(
        modifier = Modifier.padding(horizontal = spacing.inset(), vertical = spacing.vertical()),
        horizontalArrangement = Arrangement.spacedBy(spacing.gap()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, since its contentDescription is null. Only the numeric text is
        // announced.
        Icon(
            painter = painterResource(AppIcons.scoreIcon),
            contentDescription = null,
            modifier = Modifier.size(10.dp),
            tint = extended.score,
        )
        Text(
            text = "%.1f".format(score),
            color = extended.onMedia,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
fun XfdmPosterCard(
    title: String,
    imageUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    score: Double? = null,
    badge: String? = null,
    aspectRatio: Float = 0.70f,
) {
    val extended = AppTheme.extendedColors
    val spacing = SpacingTokens
    val theme = androidx.compose.material3.MaterialTheme
    // Used only by the placeholder gradient. Its first hue feeds the gradient's first stop values
    // and its second hue feeds the second.
    val hues = titleHuePair(title)
    Column(
        modifier = modifier
            // Keeps the card at least 44dp in both directions as a touch target.
            .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
            .debouncedClickableNoIndication(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The clip comes before the border, so the cover content is cut to the medium shape. The
        // border uses the same shape, so the outline follows the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspectRatio)
                .clip(theme.shapes.medium)
                .border(BorderStroke(hairlineThickness, extended.stroke), theme.shapes.medium),
        ) {
            XfdmCoverImage(
                title = title,
                url = imageUrl,
                modifier = Modifier.matchParentSize(),
                contentDescription = title,
                placeholder = {
                    Box(
                        Modifier
                            .matchParentSize()
                            .background(
                                hueGradientBrush(hues.first, 0.62f, 0.56f, hues.second, 0.58f, 0.38f),
                            ),
                    )
                    TitleInitial(
                        title = title,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = spacing.gap(), bottom = spacing.gap()),
                    )
                }
            )
            // Null, zero and negative scores all skip the badge. Only a score above 0.0, such as
            // 6.8, draws the surface.
            if (score != null && score > 0.0) {
                // Uses a translucent scrim colour at alpha 0.42 so the score stays readable over
                // any cover.
                androidx.compose.material3.Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(spacing.inset()),
                    shape = theme.shapes.extraSmall,
                    color = extended.mediaScrim.copy(alpha = 0.42f),
                ) {
                    RowScoreBadge(score)
                }
            }
            // Blank or null badges draw nothing. The scrim is placed before the text because Box
            // stacks children in declaration order, so the text paints above the scrim.
            if (!badge.isNullOrBlank()) {
                CoverLegibilityScrim()
                // The 1px downward shadow adds contrast on top of the scrim. maxLines of 1 with an
                // ellipsis keeps a long badge from covering the cover.
                Text(
                    text = badge,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = spacing.inset(), vertical = spacing.inset()),
                    color = extended.onMedia,
                    style = theme.typography.labelSmall.copy(
                        shadow = Shadow(
                            color = extended.mediaScrim.copy(alpha = 0.6f),
                            offset = Offset(0f, 1f),
                            blurRadius = 3f,
                        ),
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Setting minLines and maxLines both to 2 reserves exactly two lines. One-word and very
        // long titles therefore give cards of equal height, and any longer text is cut with an
        // ellipsis.
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = spacing.vertical()),
            color = extended.textPrimary,
            fontWeight = FontWeight.Bold,
            style = theme.typography.labelMedium,
            minLines = 2,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
