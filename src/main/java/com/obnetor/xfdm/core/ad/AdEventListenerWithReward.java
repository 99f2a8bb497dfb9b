package com.obnetor.xfdm.core.ad;

/**
 * Callbacks for a rewarded ad, adding onAdRewarded with the placement id and reward flag.
 */
public interface AdEventListenerWithReward {

  void onAdFailed(TakuVendorError error);
  void onAdRewarded(String placementId, boolean isReward);
              void onAdClosed();
              void onLoaded();
              void onAdClicked();
}
