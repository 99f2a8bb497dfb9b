/*
 * Supplies the settings store of type c that SupabaseNetworkModule.getSettings returns for an
 * Android Context; SettingsFactory consumes it, and null throws NullPointerException.
 */
package com.obnetor.xfdm.core.network;

import android.content.Context;

import com.russhwolf.settings.c;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class SettingsStoreFactory implements Factory {
  public static c provideSettingsStore(Context context) {
        return (c) Preconditions.checkNotNullFromProvides(
            SupabaseNetworkModule.INSTANCE.getSettings(context)
        );
    }
}
