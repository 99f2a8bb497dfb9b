/*
 * Supplies the SupabaseClient that SupabaseNetworkModule.provideSupabaseClient builds from a
 * Context, an OkHttpClient and a Provider handed over unresolved, so the Provider's value is not
 * fetched here; null throws NullPointerException.
 */
package com.obnetor.xfdm.core.network;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.github.jan.supabase.SupabaseClient;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public abstract class SupabaseClientFactory implements Factory {
  public static SupabaseClient provideSupabaseClient(Context context, OkHttpClient client, Provider provider) {
        return (SupabaseClient) Preconditions.checkNotNullFromProvides(
            SupabaseNetworkModule.INSTANCE.provideSupabaseClient(context, client, provider)
        );
    }
}
