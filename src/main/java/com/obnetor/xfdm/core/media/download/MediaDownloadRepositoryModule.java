/*
 * Supplies the DownloadWindowPlanner built by MediaDownloadFactory.INSTANCE.createDefaultPlanner;
 * it needs no dependencies.
 */
package com.obnetor.xfdm.core.media.download;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class MediaDownloadRepositoryModule implements Factory {
    public static DownloadWindowPlanner provideMediaDownloadRepository() {
        return (DownloadWindowPlanner) Preconditions.d(MediaDownloadFactory.INSTANCE.createDefaultPlanner());
    }
}
