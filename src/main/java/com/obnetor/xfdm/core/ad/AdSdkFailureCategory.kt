/*
 * Failure categories shared by diagnostic events, init results and rewarded outcomes.
 */
package com.obnetor.xfdm.core.ad

/**
 * 稳定的广告 SDK 失败分类。
 */
enum class AdSdkFailureCategory {
    ConsentRequired,
    NotInitialized,
    Unsupported,
    InventoryUnavailable,
    Network,
    TimedOut,
    InvalidRequest,
    Internal,
    Destroyed,
}
