/*
 * Shows a refresh icon inside an IconButton; one enabled flag both blocks clicks and dims the
 * icon.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import icons.AppIcons

/** Round top-bar action beside the search button (refresh); greyed out and inert when not enabled. */
@Composable
fun XfdmTopBarActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // With enabled false, IconButton ignores onClick.
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // The tint is set here, so this alpha sets the disabled look. Disabled draws onSurface at
        // 38% opacity, enabled at full.
        Icon(
            painter = painterResource(AppIcons.refresh),
            contentDescription = "刷新",
            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.38f),
        )
    }
}
