/*
 * Callbacks for an ad's load, click, close and failure events.
 */
package com.obnetor.xfdm.core.ad;

public interface AdEventListener {
  void onAdFailed(TakuVendorError error);
  void onAdClosed();
  void onLoaded();
  void onAdClicked();
}
