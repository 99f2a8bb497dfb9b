package com.obnetor.appupdate;

import android.content.Context;

import com.obnetor.xfdm.core.update.UpdateInstaller;

import dagger.internal.d;

public abstract class AppUpdateManagerModule implements dagger.internal.e {
  public static UpdateInstaller provideAppUpdateManager(Context context) {
    // Despite the method name, this yields an UpdateInstaller from provideAppUpdateDownloader.
    return (UpdateInstaller) d.d(AppModule.INSTANCE.provideAppUpdateDownloader(context));
  }
}
