package com.obnetor.appupdate

// Transitional: the same functions as XfdmAccountContent.kt, drawing nothing, while the account area's
// profileRoute, productFeedbackRoute, NotificationRoute, WechatBindingRoute, ServiceStatusRoute do not compile yet (issue 9).
// When they do: delete this file and take XfdmAccountContent.kt out of out-of-build.txt.

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.obnetor.xfdm.ad.AdClickRouter
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.home.HomePlaybackTarget
import com.obnetor.xfdm.feature.profile.ProductFeedbackPrefill
import java.util.UUID

@Composable
fun ProfileScreenContent(
    oldContentKey: MutableState<Boolean>,
    cacheKey: MutableIntState,
    renderHero: MutableState<String?>,
    verticalSafeDrawingPadding: MutableState<ProductFeedbackPrefill?>,
    initialCursor: MutableState<Boolean>,
    productFeedbackVisible: MutableState<Boolean>,
    previousHomeTabIndex: () -> Unit,
    enabled: Boolean,
    isActive: (ProfileExamPart, String?) -> Unit,
    keyFor: (String) -> Unit,
    passwordInput: MutableIntState,
    passwordVisible: MutableState<String?>,
    loading: MutableState<Boolean>,
    bounceCheckTask: (AdPresentationBlockReason, Boolean) -> Unit,
    onNext: AdClickRouter,
    targetKey: Boolean,
    onError: (String?) -> Unit,
    previousTabIndex: MutableIntState,
    ageGateOpen: MutableIntState,
    ageGatePersisting: MutableState<String?>,
    passwordInputVisible: MutableLongState,
    onSettingsClick: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onContinueWatchingClick: (HomePlaybackTarget) -> Unit,
    onNavigationVisibilityChange: (Boolean) -> Unit
) {
}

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

@Composable
fun NotificationContent(
    visibleFlag: MutableState<Boolean>,
    issueCounter: MutableIntState,
    issueText: MutableState<String?>,
    bugFlag: MutableState<Boolean>,
    flagValue: MutableState<Boolean>,
    submissionCounter: MutableIntState,
    submissionText: MutableState<String?>,
    loadingFlag: MutableState<Boolean>,
    onRefresh: () -> Unit,
    analytics: AnalyticsTracker,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    selectedUuid: UUID?,
) {
}

@Composable
internal fun wechatBindingContent(onBack: () -> Unit, onReturnToProfile: () -> Unit) {
}

@Composable
internal fun serviceStatusContent(onBack: () -> Unit) {
}
