/*
 * Supplies an OkHttpClient that SupabaseNetworkModule.createDnsClient builds from the injected
 * Dns; Dagger's null check turns a null return into NullPointerException.
 */
package com.obnetor.xfdm.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

public abstract class DnsOkHttpClientFactory implements Factory {
  public static OkHttpClient provideDnsOkHttpClient(Dns dns) {
        return (OkHttpClient) Preconditions.checkNotNullFromProvides(
            SupabaseNetworkModule.INSTANCE.createDnsClient(dns)
        );
    }
}
