package com.obnetor.xfdm.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class SupabaseAuthKeyFactory implements Factory {
  public static String provideAuthKey() {
        // Supplies the getWxConnectWorkerBaseUrl value; null throws NullPointerException at injection.
        return (String) Preconditions.checkNotNullFromProvides(SupabaseNetworkModule.INSTANCE.getWxConnectWorkerBaseUrl());
    }
}
