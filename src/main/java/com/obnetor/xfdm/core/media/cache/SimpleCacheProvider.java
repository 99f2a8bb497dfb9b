/*
 * Dagger factory method building the MediaCacheSession from a Context and the DataSource.Factory,
 * StrictMedia3CacheKeyFactory and StandaloneDatabaseProvider made by the sibling providers,
 * through MediaCacheModule.createSimpleCache; MediaDownloaderProvider then takes the resulting
 * session as its cache.
 */
package com.obnetor.xfdm.core.media.cache;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class SimpleCacheProvider implements Factory {
  public static MediaCacheSession provideSimpleCache(Context context,
      DataSource.Factory cacheDataSourceFactory, StrictMedia3CacheKeyFactory cacheKeyFactory,
      StandaloneDatabaseProvider databaseProvider) {
    return Preconditions.d(MediaCacheModule.INSTANCE.createSimpleCache(context, cacheDataSourceFactory, cacheKeyFactory, databaseProvider));
  }
}
