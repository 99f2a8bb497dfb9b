/*
 * Dagger factory method building a StrictMedia3CacheKeyFactory from the supplied
 * MediaSessionRegistry through MediaCacheModule.createCacheKeyFactory, then passing it through
 * Preconditions.d.
 */
package com.obnetor.xfdm.core.media.cache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class CacheKeyFactoryProvider implements Factory {
  public static StrictMedia3CacheKeyFactory provideCacheKeyFactory(
      MediaSessionRegistry mediaSessionRegistry) {
    return Preconditions.d(MediaCacheModule.INSTANCE.createCacheKeyFactory(mediaSessionRegistry));
  }
}
