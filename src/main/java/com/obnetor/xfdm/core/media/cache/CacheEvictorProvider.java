/*
 * Dagger factory method that builds a MediaCacheKeyResolver through
 * MediaCacheModule.createAllowlist and passes it through Preconditions.d.
 */
package com.obnetor.xfdm.core.media.cache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class CacheEvictorProvider implements Factory {
  public static MediaCacheKeyResolver provideEvictor() {
    return Preconditions.d(MediaCacheModule.INSTANCE.createAllowlist());
  }
}
