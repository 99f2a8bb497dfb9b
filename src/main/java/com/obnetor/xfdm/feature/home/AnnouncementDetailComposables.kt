/*
 * Holds three prebuilt composable lambdas for an announcement detail: a bold small label, a
 * centered header line for a lazy list item, and a tinted icon. Each is a stored value rather than
 * a function, so callers invoke the same lambda. All of them read colors and spacing from the app
 * theme at composition time.
 */
package com.obnetor.xfdm.feature.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

internal object AnnouncementDetailComposables {
    val officialLabel = @Composable {
        Text(
            text = "官方",
            modifier = Modifier.padding(horizontal = SpacingTokens.horizontal, vertical = SpacingTokens.vertical),
            style = MaterialTheme.typography.labelSmall,
            color = AppTheme.palette.secondaryText,
            fontWeight = FontWeight.Bold,
        )
    }
    /**
     * The LazyItemScope receiver means this can only run inside a lazy list item. fillMaxWidth
     * plus center alignment centers the text across the whole row.
     */
    val itemHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "全站公告 · 所有用户可见",
            style = MaterialTheme.typography.labelSmall,
            color = AppTheme.palette.primaryText,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
    /**
     * The null contentDescription marks the icon as decorative. Padding comes before size, so the
     * icon stays 24 dp and the inset is added around it.
     */
    val icon = @Composable {
        Icon(
            painter = painterResource(AppIcons.announcement),
            contentDescription = null,
            modifier = Modifier
                .padding(all = SpacingTokens.horizontal)
                .size(24.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
