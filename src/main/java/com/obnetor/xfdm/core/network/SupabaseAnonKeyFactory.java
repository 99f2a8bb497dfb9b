/*
 * Supplies the String from SupabaseNetworkModule.getPublishableKey with no inputs; a null value
 * throws NullPointerException.
 */
package com.obnetor.xfdm.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class SupabaseAnonKeyFactory implements Factory {
  public static String provideAnonKey() {
        return (String) Preconditions.checkNotNullFromProvides(SupabaseNetworkModule.INSTANCE.getPublishableKey());
    }
}
