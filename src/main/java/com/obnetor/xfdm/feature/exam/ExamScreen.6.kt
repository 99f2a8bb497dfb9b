package com.obnetor.xfdm.feature.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import theme.AppShapes2
import theme.AppTheme
import theme.SpacingTokens

// Exam screen building blocks: the top bar with an optional back icon, a title and optional
// trailing actions, and the footer column that hosts content.

@Composable
fun ExamTopBar(
    title: String,
    iconRes: Int?,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
    actions: (@Composable () -> Unit)? = null,
) {
    val colors = AppTheme.extendedColors
    val spacing = SpacingTokens

    // The top inset is padded before height, so the bar is the status-bar inset plus 54dp of
    // content.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
            .height(54.dp)
            .padding(horizontal = spacing.medium),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This slot is always 40dp wide, even with no back icon. Together with the trailing box's
        // 40dp minimum, it keeps the title centred on the bar. Actions wider than 40dp push the
        // title off centre.
        Box(
            modifier = Modifier.size(40.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The back icon is shown only when both an icon and a back action are given.
            if (iconRes != null && onBack != null) {
                // Clipping comes before the click so the ripple is circular. Padding comes after
                // it, so the whole 40dp stays tappable while the icon draws smaller.
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = "返回",
                    modifier = Modifier
                        .size(40.dp)
                        .clip(AppShapes2.circle)
                        .debouncedClickable(onClick = onBack)
                        .padding(spacing.small),
                    tint = colors.textPrimary,
                )
            }
        }
        // The weight makes the title take all the width left between the two side boxes.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = spacing.tiny),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = colors.textPrimary,
            textAlign = TextAlign.Center,
        )
        Box(
            modifier = Modifier.defaultMinSize(minWidth = 40.dp, minHeight = 40.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            actions?.invoke()
        }
    }
}

@Composable
fun FooterColumn(content: @Composable ColumnScope.() -> Unit) {
    val spacing = SpacingTokens
    // safeDrawing includes the keyboard inset, so the footer is lifted above the navigation bar
    // and an open keyboard.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
            .padding(horizontal = spacing.large)
            .padding(top = spacing.medium, bottom = spacing.small),
        verticalArrangement = Arrangement.spacedBy(spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}
