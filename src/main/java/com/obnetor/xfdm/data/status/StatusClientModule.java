/*
 * Static provider that returns the OkHttpClient built by
 * StatusClientConfig.Companion.provideStatusClient from a Context and a base client, passed
 * through d.d.
 */
package com.obnetor.xfdm.data.status;

import android.content.Context;

import dagger.internal.d;
import dagger.internal.e;

import okhttp3.OkHttpClient;

public abstract class StatusClientModule implements e {
    public static OkHttpClient getStatusClient(Context context, OkHttpClient okClient) {
        return d.d(StatusClientConfig.Companion.provideStatusClient(context, okClient));
    }
}
