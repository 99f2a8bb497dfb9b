package com.obnetor.xfdm.core.network;

import kotlin.coroutines.Continuation;

public abstract interface StatusSource {
  // Default-argument bridge: bit 0 of mask means forceRefresh was omitted and defaults to false.
  static Object fetchStatus$default(StatusSource source, boolean forceRefresh, Continuation continuation, int mask, Object marker) {
    // A non-null marker signals a super call, which this bridge cannot dispatch with defaults.
    if (marker != null) {
      throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getStatus");
    }
    // Only bit 0 is read; mask 0 passes forceRefresh through as given.
    return source.fetchStatus((mask & 1) != 0 ? false : forceRefresh, continuation);
  }

  public abstract Object fetchStatus(boolean forceRefresh, Continuation continuation);
}
