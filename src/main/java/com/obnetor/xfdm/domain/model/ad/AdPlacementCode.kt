package com.obnetor.xfdm.domain.model.ad

/**
 * Every ad placement the app knows. wireValue is the code the backend, the SDK configuration and
 * the stored frequency keys use.
 */
enum class AdPlacementCode(val wireValue: String, val delivery: AdDelivery) {
    HomeInterstitial("home_interstitial", AdDelivery.SdkInterstitial),
    SearchInterstitial("search_interstitial", AdDelivery.SdkInterstitial),
    ProfileInterstitial("profile_interstitial", AdDelivery.SdkInterstitial),
    PlayerInterstitialBreak("player_interstitial_break", AdDelivery.SdkInterstitial),
    PlayerRewardedAdFree("player_rewarded_ad_free", AdDelivery.SdkRewarded),
    PlayerPause("player_pause", AdDelivery.OperationalMaterial),
    PlayerBelow("player_below", AdDelivery.OperationalMaterial),
    ProfileBanner("profile_banner", AdDelivery.OperationalMaterial),
    SearchBanner("search_banner", AdDelivery.OperationalMaterial);

    val isSdkPlacement: Boolean get() = delivery != AdDelivery.OperationalMaterial

    val usesProcessSessionCap: Boolean get() = delivery == AdDelivery.SdkInterstitial

    val participatesInGlobalInterstitialCooldown: Boolean get() = delivery == AdDelivery.SdkInterstitial

    /** The rewarded lease frees the user from interstitials and the playback ads. */
    val blockedByAdFreeLease: Boolean
        get() = delivery == AdDelivery.SdkInterstitial || this == PlayerPause || this == PlayerBelow

    companion object {
        fun fromKey(key: String): AdPlacementCode? = entries.firstOrNull { it.wireValue == key }
    }
}
