/*
 * Supplies the Dns returned by SupabaseNetworkModule.createFallbackDns, throwing
 * NullPointerException if that call returns null.
 */
package com.obnetor.xfdm.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.Dns;

public abstract class DnsFactory implements Factory {
  public static Dns provideDns() {
        return (Dns) Preconditions.checkNotNullFromProvides(
            SupabaseNetworkModule.INSTANCE.createFallbackDns()
        );
    }
}
