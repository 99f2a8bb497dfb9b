/*
 * Dagger factory method returning the MediaCacheWriteGate from MediaCacheModule.createWriteGate;
 * the janitor and segment writer factories both take it.
 */
package com.obnetor.xfdm.core.media.cache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class MediaCacheEventsProvider implements Factory {
  public static MediaCacheWriteGate provideCacheEvents() {
    return Preconditions.d(MediaCacheModule.INSTANCE.createWriteGate());
  }
}
