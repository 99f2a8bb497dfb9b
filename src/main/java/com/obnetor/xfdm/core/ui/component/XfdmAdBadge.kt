/*
 * Draws an ad badge by stacking two copies of the same icon in a centred Box. The first copy is
 * tinted with shadowColor and nudged down and right to act as a shadow, and the second is drawn on
 * top in containerColor. The filled flag decides which icon resource both copies use. Only the top
 * copy exposes the label to accessibility services.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme

/**
 * 广告角标：主体图标 + 下层「阴影感」投影。
 *
 * [shadowColor] 默认取 [theme.AppColors.mediaScrim]。
 *
 * @param filled 为 `true` 时使用深色角标图标，否则使用浅色角标图标。
 * @param containerColor 角标主体颜色，默认 [theme.AppColors.onMedia]。
 * @param label 内容描述；
 */
@Composable
fun XfdmAdBadge(
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    size: Dp = 16.dp,
    containerColor: Color = AppTheme.colors.onMedia,
    shadowColor: Color = AppTheme.colors.mediaScrim.copy(alpha = 0.55f),
    label: String = "广告",
) {
    val icons = AppIcons.iconResources
    // Both layers use this one resource, so the shadow always has exactly the shape of the badge.
    val iconRes =
        if (filled) icons.darkAdBadgeIcon() else icons.lightAdBadgeIcon()

    // Box draws its children in order, so the second Icon paints over the first. The centred
    // alignment makes the two overlap exactly except for the shadow's offset.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // 先画一层轻微偏移的图标作为下方阴影，再画主体图标。
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .offset(x = 0.5.dp, y = 1.dp),
            tint = shadowColor,
        )

        // Only this layer carries the content description. The shadow's null description means a
        // screen reader announces the badge once.
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = label,
            modifier = Modifier.size(size),
            tint = containerColor,
        )
    }
}
