/*
 * Creates the SecureUpdateDownloader from an Android Context through AppModule's
 * provideSecureUpdateDownloader, passing the value through Preconditions.d before the cast.
 */
package com.obnetor.appupdate;

import android.content.Context;

import com.obnetor.xfdm.core.update.SecureUpdateDownloader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class SecureUpdateDownloaderFactory implements Factory {
    public static SecureUpdateDownloader create(Context context) {
        return (SecureUpdateDownloader) Preconditions.d(AppModule.INSTANCE.provideSecureUpdateDownloader(context));
    }
}
