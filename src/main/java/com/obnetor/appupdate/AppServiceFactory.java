/*
 * Supplies AppUpdatePlatformInfo by calling providePlatformInfo on the shared AppModule instance,
 * with no inputs.
 */
package com.obnetor.appupdate;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class AppServiceFactory implements Factory {
    public static AppUpdatePlatformInfo create() {
        return (AppUpdatePlatformInfo) Preconditions.d(AppModule.INSTANCE.providePlatformInfo());
    }
}
