/*
 * Builds a SupabaseHostPool from the injected settings store of type c through
 * SupabaseNetworkModule.createHostPool; a null pool throws NullPointerException.
 */
package com.obnetor.xfdm.core.network;

import com.russhwolf.settings.c;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class SettingsFactory implements Factory {
  public static SupabaseHostPool provideSettings(c settings) {
        return (SupabaseHostPool) Preconditions.checkNotNullFromProvides(
            SupabaseNetworkModule.INSTANCE.createHostPool(settings)
        );
    }
}
