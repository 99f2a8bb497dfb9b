package com.obnetor.xfdm.core.ad

/**
 * transactionId may be null even when serverSideVerified is true.
 */
data class SdkRewardVerification(
    val serverSideVerified: Boolean,
    val transactionId: String?,
)
