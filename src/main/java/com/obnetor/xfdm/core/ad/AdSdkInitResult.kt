/*
 * Models initialization results: Failed carries a category, while consent, unsupported and
 * repeated initialization each have their own case.
 */
package com.obnetor.xfdm.core.ad

/**
 * 广告 SDK 初始化的结果。
 */
sealed interface AdSdkInitResult {
    data object Initialized : AdSdkInitResult

    data object AlreadyInitialized : AdSdkInitResult

    data object ConsentRequired : AdSdkInitResult

    data object Unsupported : AdSdkInitResult

    data class Failed(
        val category: AdSdkFailureCategory,
    ) : AdSdkInitResult
}
