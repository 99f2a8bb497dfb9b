/*
 * Supplies the String from SupabaseNetworkModule.getBaseUrl with no inputs; a null value throws
 * NullPointerException at injection.
 */
package com.obnetor.xfdm.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class SupabaseUrlFactory implements Factory {
  public static String provideSupabaseUrl() {
        return (String) Preconditions.checkNotNullFromProvides(SupabaseNetworkModule.INSTANCE.getBaseUrl());
    }
}
