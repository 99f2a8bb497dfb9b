package com.obnetor.appupdate

// The shell's content for product feedback: calls ProductFeedbackRoute.

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obnetor.xfdm.feature.profile.ProductFeedbackPrefill
import com.obnetor.xfdm.feature.profile.ProductFeedbackRoute

@Composable
fun ProductFeedbackContent(
    loadingNext: MutableState<Boolean>,
    onDownloadRouteChange: MutableState<String?>,
    bounceCheckTask: MutableState<ProductFeedbackPrefill?>,
    disableSmoothScroll: MutableState<Boolean>,
    previousHomeTabIndex: MutableIntState,
    initialCursor: MutableState<String?>,
    newPagingState: MutableState<Boolean>,
    cacheKey: MutableState<Boolean>,
    renderHero: MutableState<Boolean>,
    onBack: () -> Unit,
    onSelect: (Long) -> Unit,
    onDownloadRouteChange2: MutableIntState,
    animatedVisibilityScope: AnimatedVisibilityScope
) {
    val passwordInput = readIntState(onDownloadRouteChange2)
    val passwordVisible = readStringState(onDownloadRouteChange)
    val loading = readFeedbackPrefill(bounceCheckTask)
    // Dismissing clears the loading flag, stored text, prefill and the last flag, so a reopened
    // form starts without a prefill.
    val bounceCheckTask2 = {
        resetPlaybackState(
            loadingNext,
            onDownloadRouteChange,
            bounceCheckTask,
            disableSmoothScroll
        )
    }
    val oldContentKey = { advanceAndResetState(previousHomeTabIndex, initialCursor, newPagingState) }
    val keyFor = { id: Long ->
        resetAllPrompts(
            onBack,
            onSelect,
            loadingNext,
            onDownloadRouteChange,
            bounceCheckTask,
            disableSmoothScroll,
            cacheKey,
            renderHero,
            id
        )
    }
    // formKey comes from the counter, so a changed counter value gives the route a new key.
    ProductFeedbackRoute(
        onBack = bounceCheckTask2,
        sessionId = passwordInput,
        initialIssueId = passwordVisible,
        initialPrefill = loading,
        onSuccess = oldContentKey,
        onRerouteConfirm = keyFor
    )

}
