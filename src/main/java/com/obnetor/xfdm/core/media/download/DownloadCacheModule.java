/*
 * Supplies MediaDownloadStorage by passing the Context and MediaCacheSession to
 * MediaDownloadFactory.INSTANCE.createStorage and returning its result after Preconditions.d.
 */
package com.obnetor.xfdm.core.media.download;

import android.content.Context;

import com.obnetor.xfdm.core.media.cache.MediaCacheSession;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class DownloadCacheModule implements Factory {
    public static MediaDownloadStorage provideMediaDownloadStorage(Context context, MediaCacheSession mediaCacheSession) {
        return (MediaDownloadStorage) Preconditions.d(MediaDownloadFactory.INSTANCE.createStorage(context, mediaCacheSession));
    }
}
