/*
 * Builds the media-cache CacheEventListener from an analytics tracker and the cache state store.
 * It delegates to the shared MediaCacheEventReporter instance rather than to AppModule, then
 * passes the result through Preconditions.d and casts it.
 */
package com.obnetor.appupdate;

import com.obnetor.xfdm.core.analytics.AnalyticsTracker;
import com.obnetor.xfdm.core.media.cache.CacheEventListener;
import com.obnetor.xfdm.core.media.cache.MediaCacheStateStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class CacheEventListenerFactory implements Factory {
    public static CacheEventListener create(AnalyticsTracker analyticsTracker, MediaCacheStateStore mediaCacheStateStore) {
        return (CacheEventListener) Preconditions.d(MediaCacheEventReporter.INSTANCE.createCacheEventListener(analyticsTracker, mediaCacheStateStore));
    }
}
