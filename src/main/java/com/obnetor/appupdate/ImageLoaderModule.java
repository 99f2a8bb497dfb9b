package com.obnetor.appupdate;

import com.obnetor.xfdm.core.network.NetworkPathMonitor;

import dagger.internal.d;

public abstract class ImageLoaderModule implements dagger.internal.e {
  public static ImageLoaderFactory provideImageLoaderFactory(NetworkPathMonitor networkPathMonitor) {
    return (ImageLoaderFactory) d.d(NetworkStateFactory.INSTANCE.createNetworkState(networkPathMonitor));
  }
}
