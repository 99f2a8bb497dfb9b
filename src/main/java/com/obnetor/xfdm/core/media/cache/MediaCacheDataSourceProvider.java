/*
 * Dagger factory method that combines the OkHttpClient and MediaAuthorizationCoordinator into a
 * Media3 DataSource.Factory through MediaCacheModule.createReauthorizingFactory, passed through
 * Preconditions.d; SimpleCacheProvider takes a DataSource.Factory as an input.
 */
package com.obnetor.xfdm.core.media.cache;

import androidx.media3.datasource.DataSource;

import com.obnetor.xfdm.core.media.auth.MediaAuthorizationCoordinator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public abstract class MediaCacheDataSourceProvider implements Factory {
  public static DataSource.Factory provideCacheDataSourceFactory(OkHttpClient client,
      MediaAuthorizationCoordinator coordinator) {
    return Preconditions.d(MediaCacheModule.INSTANCE.createReauthorizingFactory(client, coordinator));
  }
}
