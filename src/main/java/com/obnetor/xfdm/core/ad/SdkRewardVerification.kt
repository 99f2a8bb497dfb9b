package com.obnetor.xfdm.core.ad

/**
 * transactionId may be null even when isReward is true.
 */
data class SdkRewardVerification(
    val isReward: Boolean,
    val transactionId: String?,
)
