/*
 * Two profile-screen composables that read colours, shapes and spacing from the theme and keep no
 * state of their own. ProfileAvatar draws a circle filled with the brand gradient and lays a
 * remote image over it when a URL is given. ProfileVipCard lays out one row: an icon, a title and
 * subtitle, and a small call-to-action button.
 */
package com.obnetor.xfdm.feature.profile.components

import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

/**
 * A null or blank avatarUrl leaves only the gradient circle. Passing Dp.Unspecified as size adds
 * no size modifier, so the caller's modifier alone sets the dimensions.
 */
@Composable
fun ProfileAvatar(avatarUrl: String?, size: Dp, modifier: Modifier = Modifier, bordered: Boolean = false) {
    val brandColors = AppTheme.brandColors
    // Clipping comes before the background so the gradient fills a circle, not a square. The
    // optional 2.dp surface-coloured border is added after both, so it is drawn around the
    // circular edge.
    Box(
        modifier = modifier
            .then(if (size != Dp.Unspecified) Modifier.size(size) else Modifier)
            .clip(CircleShape)
            .background(
                brush = Brush.linearGradient(
                    colors = brandColors.gradient
                )
            )
            .then(
                if (bordered) Modifier.border(
                    width = 2.dp,
                    color = MaterialTheme.colorScheme.surface,
                    shape = CircleShape
                )
                else Modifier),
        contentAlignment = Alignment.TopStart
    ) {
        if (!avatarUrl.isNullOrBlank()) {
            // The image fills the whole box and is cropped to cover it, so the clip trims it to
            // the circle. The gradient shows only while no image is drawn.
            AsyncImage(
                model = avatarUrl,
                contentDescription = "头像",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Builds a full-width card with a large rounded shape on the primary colour. The end padding is
 * large while the other sides use medium.
 */
@Composable
fun ProfileVipCard(
    title: String,
    subtitle: String,
    cta: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.primary)
            .padding(
                start = SpacingTokens.medium(),
                top = SpacingTokens.medium(),
                end = SpacingTokens.large(),
                bottom = SpacingTokens.medium()
            ),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has a null contentDescription, so accessibility services treat it as
        // decorative.
        Icon(
            painter = painterResource(AppIcons.vipIconRes()),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = MaterialTheme.colorScheme.onPrimary
        )
        // weight(1f) gives the text column all the width the icon and button do not use. This
        // keeps the button at the end, and long text stays inside the column.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold
            )
            // The subtitle uses onPrimary at 0.72 alpha, so it appears dimmer than the title.
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.72f),
                modifier = Modifier.padding(top = SpacingTokens.extraSmall()),
                style = MaterialTheme.typography.labelSmall
            )
        }
        XfdmButton(
            text = cta,
            size = XfdmButtonSize.Small,
            onClick = null,
            colors = ButtonDefaults2.onBrand(),
            iconRes = AppIcons.ctaIconRes()
        )
    }
}
