/*
 * Creates the DeltaUpdateDownloader by handing an Android Context to AppModule's
 * provideDeltaUpdateDownloader; the returned value goes through Preconditions.d before the cast.
 */
package com.obnetor.appupdate;

import android.content.Context;

import com.obnetor.xfdm.core.update.DeltaUpdateDownloader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class DeltaUpdateDownloaderFactory implements Factory {
    public static DeltaUpdateDownloader create(Context context) {
        return (DeltaUpdateDownloader) Preconditions.d(AppModule.INSTANCE.provideDeltaUpdateDownloader(context));
    }
}
