/*
 * Dagger factory method building the MediaCacheIndex for a Context through
 * MediaCacheModule.createGroupIndex, passing the result through Preconditions.d.
 */
package com.obnetor.xfdm.core.media.cache;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class CacheProvider implements Factory {
  public static MediaCacheIndex provideCache(Context context) {
    return Preconditions.d(MediaCacheModule.INSTANCE.createGroupIndex(context));
  }
}
