/*
 * Dagger factory method assembling the MediaSegmentWriter from the cache session, write gate,
 * session registry, cache index and OkHttpClient through
 * MediaCacheModule.createNextEpisodePrefetcher, passed through Preconditions.d.
 */
package com.obnetor.xfdm.core.media.cache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public abstract class MediaDownloaderProvider implements Factory {
  public static MediaSegmentWriter provideDownloader(MediaCacheSession cache,
      MediaCacheWriteGate events, MediaSessionRegistry settings, MediaCacheIndex index,
      OkHttpClient client) {
    return Preconditions.d(MediaCacheModule.INSTANCE.createNextEpisodePrefetcher(cache, events, settings, index, client));
  }
}
