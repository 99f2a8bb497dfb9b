/*
 * Keeps one stored instance of each composable lambda used by the product-feedback screens: a
 * small loading spinner and three section headings. Each heading is drawn with FeedbackLabel and
 * given a LazyItemScope receiver, so it can be passed directly as lazy-list item content.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal object ProductFeedbackSingletons {
    val loadingLambda: @Composable () -> Unit = {
        LoadingIndicatorContent()
    }

    /**
     * Like the other lambdas here, this is created once, so callers always pass the same instance.
     */
    val finalStatusLambda: @Composable LazyItemScope.() -> Unit = {
        FinalStatusItem()
    }

    val officialReplyLambda: @Composable LazyItemScope.() -> Unit = {
        OfficialReplyItem()
    }

    val communicationProgressLambda: @Composable LazyItemScope.() -> Unit = {
        CommunicationProgressItem()
    }

    @Composable
    private fun LoadingIndicatorContent() {
        val dimens = ProfileDimens
        // The test tag lets UI tests find the spinner, and both its size and stroke width come
        // from ProfileDimens values.
        CircularProgressIndicator(
            modifier = Modifier
                .size(dimens.mediumSpacing)
                .testTag("product-feedback-match-loading"),
            strokeWidth = dimens.fullHeight,
            color = MaterialTheme.colorScheme.primary,
            trackColor = MaterialTheme.colorScheme.outline
        )
    }

    @Composable
    private fun LazyItemScope.FinalStatusItem() {
        FeedbackLabel("最终状态")
    }

    @Composable
    private fun LazyItemScope.OfficialReplyItem() {
        FeedbackLabel("官方回复与处理结果")
    }

    @Composable
    private fun LazyItemScope.CommunicationProgressItem() {
        FeedbackLabel("沟通与处理进展")
    }
}
