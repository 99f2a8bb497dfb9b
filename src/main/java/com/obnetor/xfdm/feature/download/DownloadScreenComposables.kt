/*
 * Keeps download-screen composable pieces as lambda values so they can be passed straight into
 * slot parameters; the object is private, so only this file can reach them.
 */
package com.obnetor.xfdm.feature.download

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

private object DownloadScreenComposables {
    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    val leadingIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(AppIcons.download()),
            contentDescription = null,
            modifier = Modifier.padding(SpacingTokens.iconPadding()).size(32.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Renders nothing, so passing it fills a slot without drawing content.
     */
    val placeholderB: @Composable () -> Unit = {}

    val placeholderA: @Composable () -> Unit = {}

    val backIcon: @Composable () -> Unit = { Icon(painter = painterResource(AppIcons.back()), contentDescription = "返回") }

    /**
     * The LazyItemScope receiver lets this lambda serve as an item block in a lazy list; the hint
     * says offline playback status shows under each episode.
     */
    val bodySmallText: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = "下载完成后，离线播放状态会显示在每集下方。",
            modifier = Modifier.padding(horizontal = SpacingTokens.horizontalPadding(), vertical = SpacingTokens.verticalPadding()),
            color = AppTheme.colors().hintText(),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
