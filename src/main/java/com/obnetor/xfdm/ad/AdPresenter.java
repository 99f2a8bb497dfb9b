package com.obnetor.xfdm.ad;

import android.app.Activity;

import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason;

import kotlin.coroutines.Continuation;

public interface AdPresenter {
  void setPlacement(String placementId);
  /**
   * A suspend function seen from Java; the two flags choose whether to report and emit analytics.
   */
  Object awaitPresentation(boolean reportExternalPresentationStarted, boolean emitAnalytics, Continuation continuation);
  void showAd(Activity activity);
  void hideAd(Activity activity);
  void blockPresentation(AdPresentationBlockReason adPresentationBlockReason);
  /**
   * Unlike blockPresentation, this takes a flag, so it can also lift a block.
   */
  void setPresentationBlocked(AdPresentationBlockReason adPresentationBlockReason, boolean blocked);
}
