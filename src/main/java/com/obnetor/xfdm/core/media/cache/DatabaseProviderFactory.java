/*
 * Dagger factory method building the Media3 StandaloneDatabaseProvider for a Context through
 * MediaCacheModule.createDatabaseProvider, passed through Preconditions.d; SimpleCacheProvider
 * takes this provider as an input.
 */
package com.obnetor.xfdm.core.media.cache;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class DatabaseProviderFactory implements Factory {
  public static StandaloneDatabaseProvider provideDatabaseProvider(Context context) {
    return Preconditions.d(MediaCacheModule.INSTANCE.createDatabaseProvider(context));
  }
}
