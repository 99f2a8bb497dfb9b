/*
 * Creates the LocalNotificationManager from an Android Context through AppModule's
 * provideLocalNotificationManager, then passes it through Preconditions.d.
 */
package com.obnetor.appupdate;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class LocalNotificationManagerFactory implements Factory {
    public static LocalNotificationManager create(Context context) {
        return (LocalNotificationManager) Preconditions.d(AppModule.INSTANCE.provideLocalNotificationManager(context));
    }
}
