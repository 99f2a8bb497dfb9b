/*
 * Draws a fixed-size circular button holding a notification icon and, when hasBadge is true,
 * overlays a small error-colored dot in its top-end corner. Clicks are wired through the
 * debouncedClickableNoIndication modifier rather than through an onClick parameter on the Surface.
 * The icon resource comes from AppIcons, and the badge inset comes from SpacingTokens.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.SpacingTokens

/** Round notification bell with an optional badge dot. */
@Composable
fun XfdmNotificationBell(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String = "通知",
    hasBadge: Boolean = false,
) {
    // The size and click modifiers are appended after the caller's modifier, so a size the caller
    // sets earlier in its chain overrides the 44.dp here.
    Surface(
        modifier = modifier
            .size(44.dp)
            .debouncedClickableNoIndication(onClick = onClick),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                painter = painterResource(AppIcons.iconResources.notification()),
                contentDescription = contentDescription,
                tint = MaterialTheme.colorScheme.onSurface,
            )
            // The dot is declared after the icon in the same centered Box, so it paints on top of
            // the icon. Its own align call moves it from the center to the top-end corner.
            if (hasBadge) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = SpacingTokens.NotificationPlaceholders.inset(), end = SpacingTokens.NotificationPlaceholders.inset())
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.error),
                )
            }
        }
    }
}
