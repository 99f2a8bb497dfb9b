/*
 * Holds a file-private composable lambda that draws a 14dp cover badge icon tinted with the
 * primary color.
 */
package com.obnetor.xfdm.feature.exam

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import icons.AppIcons

private object XfdmCoverComposables {
    /**
     * The BoxScope receiver lets it be passed as Box content; the null description leaves the
     * badge unread by accessibility services.
     */
    val coverIcon: @Composable (BoxScope.() -> Unit) = { Icon(painter = painterResource(AppIcons.coverBadge()), contentDescription = null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary) }
}
