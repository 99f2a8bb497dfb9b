/*
 * Turns an AppUpdateInstallationGateway into the AppUpdateGateway type through AppModule's
 * bindAppUpdateInstallation, casting what Preconditions.d returns.
 */
package com.obnetor.appupdate;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class AppUpdateInstallerFactory implements Factory {
    public static AppUpdateGateway create(AppUpdateInstallationGateway appUpdateInstallationGateway) {
        return (AppUpdateGateway) Preconditions.d(AppModule.INSTANCE.bindAppUpdateInstallation(appUpdateInstallationGateway));
    }
}
