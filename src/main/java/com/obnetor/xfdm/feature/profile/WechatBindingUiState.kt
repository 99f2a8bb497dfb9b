/*
 * Immutable state of the WeChat binding screen: the bound account or pending binding code, the
 * running action or preference update, and one-off messages.
 */
package com.obnetor.xfdm.feature.profile

import binding.BindingCode
import binding.BindingScreenState
import binding.BoundAccount
import com.obnetor.xfdm.domain.model.wechat.WechatNotificationPreference

/**
 * Defaults mark the first load as in progress.
 */
data class WechatBindingUiState(
    val authState: BindingScreenState = BindingScreenState.Loading,
    val binding: BoundAccount? = null,
    val challenge: BindingCode? = null,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val action: WechatBindingAction? = null,
    val updatingPreference: WechatNotificationPreference? = null,
    val infoMessage: String? = null,
    val errorMessage: String? = null
)
