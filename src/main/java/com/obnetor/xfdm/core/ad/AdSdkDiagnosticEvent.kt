/*
 * Describes one ad SDK operation for diagnostics, optionally with the failure category it ended
 * in.
 */
package com.obnetor.xfdm.core.ad

/**
 * 诊断事件只包含操作名和稳定分类。
 */
data class AdSdkDiagnosticEvent(
    val operation: Operation,
    val category: AdSdkFailureCategory? = null,
) {
    enum class Operation {
        Initialize,
        RewardedPrepare,
        RewardedRequest,
        InterstitialRequest,
        Destroy,
    }
}
