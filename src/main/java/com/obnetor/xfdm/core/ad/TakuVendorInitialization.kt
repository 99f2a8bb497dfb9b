/*
 * Vendor setup values: credentials, content and personalization flags, debug switch, and rewarded
 * and interstitial placement ID lists.
 */
package com.obnetor.xfdm.core.ad

data class TakuVendorInitialization(
    val appId: String,
    val appKey: String,
    val adultContentEnabled: Boolean,
    val personalizedAdvertisingEnabled: Boolean,
    val debugEnabled: Boolean,
    val rewardedPlacementIds: List<String>,
    val interstitialPlacementIds: List<String>,
)
