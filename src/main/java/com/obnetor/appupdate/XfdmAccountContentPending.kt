package com.obnetor.appupdate

// Transitional: the same function as XfdmFeedbackContent.kt, drawing nothing, while the account area's
// ProductFeedbackRoute does not compile yet (issue 9). When it does: delete this file and take
// XfdmFeedbackContent.kt out of out-of-build.txt.

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obnetor.xfdm.feature.profile.ProductFeedbackPrefill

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
}
