/*
 * Dagger factory method returning the MediaCacheStateStore built by
 * MediaCacheModule.createSourceRegistry, passed through Preconditions.d.
 */
package com.obnetor.xfdm.core.media.cache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class CacheExecutorProvider implements Factory {
  public static MediaCacheStateStore provideExecutor() {
    return Preconditions.d(MediaCacheModule.INSTANCE.createSourceRegistry());
  }
}
