/*
 * Static provider that returns the key from StatusClientConfig.Companion.provideStatusKey, passed
 * through d.d.
 */
package com.obnetor.xfdm.data.status;

import dagger.internal.d;
import dagger.internal.e;

public abstract class StatusHelper implements e {
  public static String getStatusKey() {
    return d.d(StatusClientConfig.Companion.provideStatusKey());
  }
}
