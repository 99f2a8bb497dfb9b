/*
 * Supplies a Ktor HttpClient made by SupabaseNetworkModule.createHttpClient from an OkHttpClient
 * and a Provider that is passed on without calling get; a null result throws NullPointerException.
 */
package com.obnetor.xfdm.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.ktor.client.HttpClient;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public abstract class KtorHttpClientFactory implements Factory {
  public static HttpClient provideKtorHttpClient(OkHttpClient client, Provider provider) {
        return (HttpClient) Preconditions.checkNotNullFromProvides(
            SupabaseNetworkModule.INSTANCE.createHttpClient(client, provider)
        );
    }
}
