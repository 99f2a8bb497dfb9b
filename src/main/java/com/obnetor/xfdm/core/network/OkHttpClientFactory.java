/*
 * Supplies the OkHttpClient that SupabaseNetworkModule.createProtocolClient builds from a
 * CachingDns; Dagger's null check turns a null return into NullPointerException.
 */
package com.obnetor.xfdm.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public abstract class OkHttpClientFactory implements Factory {
  public static OkHttpClient provideOkHttpClient(CachingDns dns) {
        return (OkHttpClient) Preconditions.checkNotNullFromProvides(
            SupabaseNetworkModule.INSTANCE.createProtocolClient(dns)
        );
    }
}
