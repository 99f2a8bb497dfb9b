/*
 * Builds a CachingDns from the injected Dns via SupabaseNetworkModule.createCachedDns; a null
 * result throws NullPointerException at injection.
 */
package com.obnetor.xfdm.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.Dns;

public abstract class DnsConfigFactory implements Factory {
  public static CachingDns provideDnsConfig(Dns dns) {
        return (CachingDns) Preconditions.checkNotNullFromProvides(
            SupabaseNetworkModule.INSTANCE.createCachedDns(dns)
        );
    }
}
