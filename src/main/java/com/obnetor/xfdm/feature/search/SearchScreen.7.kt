package com.obnetor.xfdm.feature.search

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import theme.SpacingTokens

// Banner telling the user that some matches are gated behind login or the exam.
// Wide layouts put the button beside the text, narrow ones below it.
@Composable
private fun GatedSearchBanner(
    isLoggedIn: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("search-gated-banner"),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.38f),
        border = BorderStroke(
            width = 1.dp,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.24f),
        ),
    ) {
        BoxWithConstraints(
            modifier = Modifier.padding(SpacingTokens.bannerPadding()),
        ) {
            // The title, subtitle and button label all depend on isLoggedIn, so the wide and
            // narrow layouts always show the same message.
            val title = if (isLoggedIn) {
                "还有部分匹配内容位于贤者专区"
            } else {
                "登录后可查看贤者专区的匹配内容"
            }
            val subtitle = if (isLoggedIn) {
                "完成综合考试后即可搜索和观看。"
            } else {
                "登录账号后可参加综合考试并解锁。"
            }
            val buttonText = if (isLoggedIn) "去完成答题" else "去登录"

            // maxWidth is measured after bannerPadding is applied, so the 520 dp switch depends on
            // the space left for content, not on the full banner width.
            if (maxWidth >= 520.dp) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(
                        SpacingTokens.rowSpacing(),
                    ),
                ) {
                    // The weight makes the text take whatever width the button leaves, so a long
                    // title wraps instead of pushing the button out of the row.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        BannerTitleRow(title = title, subtitle = subtitle)
                    }
                    // Both layouts give the button the same fixed 48 dp height.
                    Button(
                        onClick = onClick,
                        shape = CircleShape,
                        modifier = Modifier.height(48.dp),
                    ) {
                        ButtonLabel(text = buttonText)
                    }
                }
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(
                        SpacingTokens.columnSpacing(),
                    ),
                    horizontalAlignment = Alignment.Start,
                ) {
                    BannerTitleRow(title = title, subtitle = subtitle)
                    // Only the button is aligned to the end, so in the stacked layout the text
                    // stays at the start and the button sits on the right.
                    Button(
                        onClick = onClick,
                        shape = CircleShape,
                        modifier = Modifier
                            .height(48.dp)
                            .align(Alignment.End),
                    ) {
                        SecondaryButtonLabel(text = buttonText)
                    }
                }
            }
        }
    }
}
