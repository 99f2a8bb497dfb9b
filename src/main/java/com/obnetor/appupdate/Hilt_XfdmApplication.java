/*
 * Builds the Hilt application component on demand and injects XfdmApplication once, at the start
 * of onCreate. The ComponentSupplier creates the component from AppComponent.builder() with an
 * ApplicationContextModule that wraps this application. generatedComponent reaches that component
 * through componentManager.
 */
package com.obnetor.appupdate;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_XfdmApplication extends Application implements GeneratedComponentManagerHolder {

    public boolean injected = false;
    public final ApplicationComponentManager applicationComponentManager = new ApplicationComponentManager(new ComponentSupplier() {
        @Override
        public Object get() {
            // The component receives this application as its ApplicationContextModule context.
            return AppComponent.builder()
                    .applicationContextModule(new ApplicationContextModule(Hilt_XfdmApplication.this))
                    .build();
        }
    });

    @Override // dagger.hilt.internal.GeneratedComponentManagerHolder
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public void onCreate() {
        // Injection runs before super.onCreate, so the injected fields are already set when
        // Application.onCreate runs.
        injectIfNeeded();
        super.onCreate();
    }

    @Override // dagger.hilt.internal.GeneratedComponentManagerHolder
    public final ApplicationComponentManager componentManager() {
        return this.applicationComponentManager;
    }

    public void injectIfNeeded() {
        if (!this.injected) {
            // The flag is set before inject is called, so a later call skips injection even if the
            // first inject threw.
            this.injected = true;
            ((SingletonComponentEntryPoint) generatedComponent()).inject((XfdmApplication) UnsafeCasts.unsafeCast(this));
        }
    }

}
