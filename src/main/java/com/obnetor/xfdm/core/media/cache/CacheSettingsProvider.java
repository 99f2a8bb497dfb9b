/*
 * Dagger factory method returning the MediaSessionRegistry created by
 * MediaCacheModule.createKeyResolver, passed through Preconditions.d.
 */
package com.obnetor.xfdm.core.media.cache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class CacheSettingsProvider implements Factory {
  public static MediaSessionRegistry provideCacheSettings() {
    return Preconditions.d(MediaCacheModule.INSTANCE.createKeyResolver());
  }
}
