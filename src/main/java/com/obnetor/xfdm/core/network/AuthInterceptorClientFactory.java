/*
 * Supplies an OkHttpClient for injection by passing the given client through
 * SupabaseNetworkModule.withDispatcherLimits; a null result throws NullPointerException.
 */
package com.obnetor.xfdm.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public abstract class AuthInterceptorClientFactory implements Factory {
  public static OkHttpClient provideAuthInterceptorClient(OkHttpClient client) {
        return (OkHttpClient) Preconditions.checkNotNullFromProvides(
            SupabaseNetworkModule.INSTANCE.withDispatcherLimits(client)
        );
    }
}
