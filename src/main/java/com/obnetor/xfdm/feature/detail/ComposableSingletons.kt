/*
 * Supplies fixed composable lambdas for the detail screen: a centered loading animation, a
 * full-size locked-content error state, section headers, an empty-episodes message, a download
 * icon and a brand label row. The LazyItemScope lambdas turn plain header or text lambdas into
 * list items by passing them as content to DetailSectionPadding with a spacing token. Because none
 * of these lambdas reads parameters, each can be built once and reused across recompositions.
 */
package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obnetor.xfdm.core.ui.component.XfdmErrorState
import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation
import com.obnetor.xfdm.core.ui.component.XfdmSectionHeader

import icons.AppIcons

import theme.AppTheme
import theme.SpacingTokens

internal object ComposableSingletons {
    /**
     * Fills the parent box and centers the animation inside it; the BoxScope receiver lets it be
     * passed as box content.
     */
    val lambda1: @Composable BoxScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            XfdmLoadingAnimation()
        }
    }

    /**
     * Locked state with the lock icon; its message says an exam must be completed before viewing.
     */
    val lambda2: @Composable BoxScope.() -> Unit = {
        XfdmErrorState(
            title = "内容已锁定",
            message = "该番剧需要完成综合考试后查看。",
            painter = painterResource(AppIcons.locked()),
            modifier = Modifier.fillMaxSize(),
        )
    }

    /**
     * Header with gutter padding above it, wrapped into a list item by lambda6.
     */
    val lambda3: @Composable () -> Unit = {
        XfdmSectionHeader(
            title = "相关漫画",
            modifier = Modifier.padding(top = SpacingTokens.gutter()),
        )
    }

    /**
     * Shown when there are no episodes, wrapped into a list item by lambda5.
     */
    val lambda4: @Composable () -> Unit = {
        Text(
            text = "暂无剧集",
            color = AppTheme.colors().textPrimary,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * Uses compactGap, not the sectionGap of lambda6 and lambda8, so the empty message sits closer
     * to its neighbours than the section headers do.
     */
    val lambda5: @Composable LazyItemScope.() -> Unit = {
        DetailSectionPadding(
            SpacingTokens.compactGap(),
            content = lambda4,
        )
    }

    val lambda6: @Composable LazyItemScope.() -> Unit = {
        DetailSectionPadding(
            SpacingTokens.sectionGap(),
            content = lambda3,
        )
    }

    val lambda7: @Composable () -> Unit = {
        XfdmSectionHeader(
            title = "相关推荐",
            modifier = Modifier.padding(top = SpacingTokens.gutter()),
        )
    }

    val lambda8: @Composable LazyItemScope.() -> Unit = {
        DetailSectionPadding(
            SpacingTokens.sectionGap(),
            content = lambda7,
        )
    }

    /**
     * The content description gives screen readers a label for this 20dp icon, which has no text
     * beside it.
     */
    val lambda9: @Composable () -> Unit = {
        Box(
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(AppIcons.download()),
                contentDescription = "下载",
                modifier = Modifier.size(20.dp),
                tint = AppTheme.colors().textPrimary,
            )
        }
    }

    val lambda10: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = SpacingTokens.gutter(), vertical = SpacingTokens.verticalGutter()),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description makes screen readers skip this icon and read only the
            // label text beside it.
            Icon(
                painter = painterResource(AppIcons.brand()),
                contentDescription = null,
                modifier = Modifier.size(11.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = "花火漫画",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
