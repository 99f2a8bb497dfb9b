/*
 * Callback told when authorization for an integer-coded provider changes, with the new state.
 */
package com.obnetor.xfdm.core.media.auth;

public interface MediaAuthListener {
  void onAuthorizationChanged(int providerCode, boolean authorized);
}
