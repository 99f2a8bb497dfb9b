/*
 * Shows a remote avatar, loaded asynchronously by Coil from the URL, as a circle of the given size
 * (22 dp by default) with a 1 dp border.
 */
package com.obnetor.xfdm.core.ui.navigation

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

@Composable
fun XfdmProfileNavigationAvatar(
    avatarUrl: String,
    borderColor: Color,
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
) {
    // Crop scaling fills the square before the circle clip, so non-square images are cut rather
    // than letterboxed.
    AsyncImage(
        model = avatarUrl,
        contentDescription = "我的头像",
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .border(width = 1.dp, color = borderColor, shape = CircleShape),
        contentScale = ContentScale.Crop,
    )
}
