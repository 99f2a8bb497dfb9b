/*
 * Supplies the DataStore to Dagger by taking it from DataStoreProvider.INSTANCE for the given
 * Context and passing it through Preconditions.d.
 */
package com.obnetor.xfdm.core.datastore;

import android.content.Context;

import androidx.datastore.core.DataStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class AppDataStoreFactory implements Factory {
  public static DataStore provideDataStore(Context context) {
    return Preconditions.d(DataStoreProvider.INSTANCE.getDataStore(context));
  }
}
