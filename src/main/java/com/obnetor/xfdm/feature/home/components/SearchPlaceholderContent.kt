/*
 * Draws the search box placeholder: a small search icon followed by a single-line hint, both in
 * the muted on-surface-variant color and centered vertically across the full available area.
 */
package com.obnetor.xfdm.feature.home.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.SpacingTokens

@Composable
internal fun SearchPlaceholderContent() {
    // Fills its parent with horizontal content padding, and the item spacing token sets the gap
    // between icon and text.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = SpacingTokens.contentPadding()),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, so accessibility services get no label for it, and
        // it is fixed at 18 dp.
        Icon(
            painter = painterResource(AppIcons.searchIcon()),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The hint is cut to one line with an ellipsis when space runs short.
        Text(
            text = "搜索你想看的动漫吧...",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
