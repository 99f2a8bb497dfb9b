/*
 * Dagger factory method building a MediaCacheJanitor from the cache index, session registry and
 * write gate through MediaCacheModule.createJanitor, passed through Preconditions.d.
 */
package com.obnetor.xfdm.core.media.cache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class MediaDownloadManagerProvider implements Factory {
  public static MediaCacheJanitor provideDownloadManager(MediaCacheIndex cache,
      MediaSessionRegistry settings, MediaCacheWriteGate events) {
    return Preconditions.d(MediaCacheModule.INSTANCE.createJanitor(cache, settings, events));
  }
}
