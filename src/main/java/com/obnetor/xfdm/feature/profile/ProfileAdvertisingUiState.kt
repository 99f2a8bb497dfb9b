package com.obnetor.xfdm.feature.profile

import dravovex.OperationalAdMaterial

/**
 * 个人中心广告相关状态快照。
 *
 * materialAccountId follows the banner's id; pageInstanceId follows the current page.
 */
data class ProfileAdvertisingUiState(
    val banner: OperationalAdMaterial? = null,
    val materialAccountId: String? = null,
    val pageInstanceId: String? = null,
    val interstitialState: ProfileInterstitialState = ProfileInterstitialState.Waiting,
)
