/*
 * Supplies an identifier and fetches an auth token asynchronously through a Kotlin Continuation.
 */
package com.obnetor.xfdm.core.media.auth;

import kotlin.coroutines.Continuation;

public interface MediaAuthTokenProvider {
  Object fetchAuthToken(Continuation $completion);

  String getId();
}
