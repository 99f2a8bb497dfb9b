/*
 * Handles a payment deep link by resetting the screen stack and switching to the Profile tab with
 * the trade number queued. A nonzero key closes settings, search, notifications and service
 * status, clears category, series, play, detail and the active exam part, and zeroes back
 * progress.
 */
package com.obnetor.appupdate

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.obnetor.xfdm.core.ui.navigation.XfdmTab
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart

internal fun handlePaymentDeepLink(
    paymentDeepLinkRequestKey: Long,
    closeSettings: () -> Unit,
    closeCategory: () -> Unit,
    closeSeries: () -> Unit,
    clearPlay: () -> Unit,
    clearDetail: () -> Unit,
    paymentDeepLinkTradeNo: String?,
    showSearch: MutableState<Boolean>,
    showNotifications: MutableState<Boolean>,
    showServiceStatus: MutableState<Boolean>,
    serviceStatusOpenedFromSettings: MutableState<Boolean>,
    activeExamPart: MutableState<ProfileExamPart?>,
    settingsBackProgress: MutableFloatState,
    pendingPaymentDeepLinkTradeNo: MutableState<String?>,
    pendingPaymentDeepLinkKey: MutableLongState,
    activeTab: MutableState<XfdmTab>,
) {
    // A zero key means there is no request, so no state is touched. Any other key is kept below as
    // pendingPaymentDeepLinkKey.
    if (paymentDeepLinkRequestKey == 0L) {
        return
    }

    closeSettings()
    showSearch.value = false
    showNotifications.value = false
    showServiceStatus.value = false
    serviceStatusOpenedFromSettings.value = false
    closeCategory()
    closeSeries()
    clearPlay()
    clearDetail()
    activeExamPart.value = null
    settingsBackProgress.floatValue = 0f
    pendingPaymentDeepLinkTradeNo.value = paymentDeepLinkTradeNo
    // Storing the key as well as the trade number means a repeated request with the same trade
    // number still changes this state.
    pendingPaymentDeepLinkKey.longValue = paymentDeepLinkRequestKey
    activeTab.value = XfdmTab.Profile
}
