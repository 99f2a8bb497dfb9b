/*
 * Supplies a CachingDns from SupabaseNetworkModule.createDns and takes no inputs; a null result
 * throws NullPointerException during injection.
 */
package com.obnetor.xfdm.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class SupabaseConfigFactory implements Factory {
  public static CachingDns provideSupabaseConfig() {
        return (CachingDns) Preconditions.checkNotNullFromProvides(
            SupabaseNetworkModule.INSTANCE.createDns()
        );
    }
}
