package com.obnetor.xfdm.core.ad;

import android.app.Activity;

/**
 * Creates rewarded and interstitial ad handles for an activity and placement id, and holds
 * SDK-wide vendor config and the personalized-ads switch.
 */
public interface AdSdkFactory {

  AdHandle createRewardedAd(Activity activity,
                                   String placementId, AdEventListenerWithReward adEventListener);

  AdHandle createInterstitialAd(Activity activity,
      String placementId,
      AdEventListener adEventListener);

  void setAdConfig(TakuVendorInitialization initialization);

    void setPersonalizedAdsEnabled(boolean enabled);

}
