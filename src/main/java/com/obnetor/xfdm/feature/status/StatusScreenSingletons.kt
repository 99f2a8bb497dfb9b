/*
 * Holds the fixed, data-independent items of the service status list as composable lambdas: the
 * monitor section header, the history loading row and the centered footer note.
 */
package com.obnetor.xfdm.feature.status

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import theme.AppTheme
import theme.SpacingTokens

// Item content lambdas shared by the service status list.
internal object StatusScreenSingletons {
    /**
     * Kept as object vals, so every use receives the same lambda instance. The subtitle labels the
     * grid as covering the last 7 days at 3 hours per cell.
     */
    val categoryHeaderLambda: @Composable LazyItemScope.() -> Unit = {
        StatusSectionHeader(
            title = "监控项",
            subtitle = "近 7 天 · 每格 3 小时",
            modifier = Modifier.padding(top = SpacingTokens.sectionSpacing),
        )
    }

    /**
     * The test tag gives UI tests a fixed handle on this row.
     */
    val loadingLambda: @Composable LazyItemScope.() -> Unit = {
        // Loading state of the history section.
        HistoryLoadingRow(
            modifier = Modifier
                .padding(top = SpacingTokens.sectionSpacing)
                .testTag("service-status-history-loading"),
        )
    }

    /**
     * The footer names the Asia/Shanghai zone, which matches SHANGHAI_ZONE in the time helpers, so
     * change both together. It also mentions a refresh of roughly 30 seconds and pull-to-refresh.
     */
    val footerLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "时间按 Asia/Shanghai (UTC+8) 显示\n数据约每 30 秒生效 · 下拉可刷新",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = SpacingTokens.sectionSpacing, bottom = SpacingTokens.bottomSpacing),
            color = AppTheme.extendedColors.text3,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
