/*
 * Draws a full-width row that sits above a content block, with the title on the left and, on the
 * right, either caller-supplied trailing content or a tappable action made of a label and an
 * optional icon. Colours come from AppTheme, and the spacing comes from SpacingTokens unless the
 * caller passes its own bottomPadding. The action label and icon share one tint, which is the
 * color parameter when given and otherwise the theme's text3. The bottom padding is applied to the
 * outer row, so it is the gap between this header and the content below it.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

/**
 * 通用模块标题：左侧标题 + 可选副标题 + 右侧动作/自定义 trailing，底部留出与内容的间距。
 *
 * 右侧动作的颜色默认取 [theme.AppColors.text3]，可显式传 [color] 覆盖。
 */
@Composable
fun XfdmSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    actionLabel: String = "全部",
    onActionClick: (() -> Unit)? = null,
    iconRes: Int? = AppIcons.iconResources.sectionHeaderIcon(),
    color: Color? = null,
    style: TextStyle? = null,
    weight: FontWeight = FontWeight.Bold,
    bottomPadding: Dp = SpacingTokens.sectionBottomPadding(),
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val colors = AppTheme.colors
    // The action label and its icon both use this value, so they always render in the same colour.
    val iconColor = color ?: colors.text3
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = bottomPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // fontWeight is passed separately from style, so weight overrides any weight carried by a
        // caller's style. With the default of Bold, a style declaring Normal still renders bold.
        Text(
            text = title,
            color = colors.textPrimary,
            style = style ?: MaterialTheme.typography.titleMedium,
            fontWeight = weight,
        )

        // The subtitle is skipped when it is null, empty or only whitespace, so " " produces no
        // extra padding or empty text.
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                modifier = Modifier.padding(start = SpacingTokens.subtitleStartPadding()),
                color = colors.text4,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // The row fills the full width, so this weighted spacer takes all leftover space and
        // pushes the trailing slot or action to the right edge.
        Spacer(Modifier.weight(1f))

        // trailing wins over the built-in action, and actionLabel, iconRes and onActionClick are
        // ignored when it is set. If trailing and onActionClick are both null, nothing is drawn
        // after the spacer.
        if (trailing != null) {
            trailing()
        } else if (onActionClick != null) {
            // The 44dp minimum keeps the tap target large even for a short label. The horizontal
            // padding is applied after the click modifier, so the padded area is also clickable.
            Row(
                modifier = Modifier
                    .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
                    .debouncedClickable(onClick = onActionClick)
                    .padding(horizontal = SpacingTokens.actionHorizontalPadding()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = actionLabel,
                    color = iconColor,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )

                // A null iconRes shows the label alone. The icon has no content description
                // because the label text next to it already names the action.
                if (iconRes != null) {
                    Icon(
                        painter = painterResource(id = iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = iconColor,
                    )
                }
            }
        }
    }
}
