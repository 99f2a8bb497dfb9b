/*
 * Supplies an OkHttpClient that SupabaseNetworkModule.createEndpointClient builds from both a
 * SupabaseHostPool and a CachingDns; a null client throws NullPointerException.
 */
package com.obnetor.xfdm.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public abstract class SupabaseOkHttpClientFactory implements Factory {
  public static OkHttpClient provideOkHttpClient(SupabaseHostPool hostPool, CachingDns dns) {
        return (OkHttpClient) Preconditions.checkNotNullFromProvides(
            SupabaseNetworkModule.INSTANCE.createEndpointClient(hostPool, dns)
        );
    }
}
