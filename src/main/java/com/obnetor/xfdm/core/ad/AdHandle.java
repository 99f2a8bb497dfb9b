package com.obnetor.xfdm.core.ad;

/**
 * Handle to one created ad, used to load, check readiness, show and destroy it.
 */
public interface AdHandle {
  void destroy();
  boolean isReady();
  void load();
  void show();
}
