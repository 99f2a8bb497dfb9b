/*
 * Supplies the Postgrest object that SupabaseNetworkModule.providePostgrest obtains from an
 * injected SupabaseClient, so that client must be resolvable first; null throws
 * NullPointerException.
 */
package com.obnetor.xfdm.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.github.jan.supabase.SupabaseClient;
import io.github.jan.supabase.postgrest.Postgrest;

public abstract class PostgrestFactory implements Factory {
  public static Postgrest providePostgrest(SupabaseClient client) {
        return (Postgrest) Preconditions.checkNotNullFromProvides(
            SupabaseNetworkModule.INSTANCE.providePostgrest(client)
        );
    }
}
