/*
 * Exposes an AndroidAppUpdateCheckContextProvider as the AppUpdateChecker type by passing it to
 * AppModule's bindAppUpdateCheckContext and casting the result.
 */
package com.obnetor.appupdate;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class AppUpdateCheckFactory implements Factory {
    public static AppUpdateChecker create(AndroidAppUpdateCheckContextProvider androidAppUpdateCheckContextProvider) {
        return (AppUpdateChecker) Preconditions.d(AppModule.INSTANCE.bindAppUpdateCheckContext(androidAppUpdateCheckContextProvider));
    }
}
