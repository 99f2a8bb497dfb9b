/*
 * Abstract ComponentActivity base that holds the Hilt component state for MainActivity. Every
 * method except the constructor is declared native and is bound to this class in the static
 * initializer, including onCreate, onDestroy and the default view-model factory. The constructor
 * prepares the lock and the injected flag and then calls m().
 * Hilt_MainActivity$ContextAvailableListener calls q() once the activity's context is available.
 */
package com.obnetor.appupdate;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

import miaomiaohuan0.DtcLoader;
import miaomiaohuan0.hidden.Hidden0;

public abstract class Hilt_MainActivity extends ComponentActivity implements GeneratedComponentManagerHolder
{
    /**
     * Volatile, so a value written by one thread is visible to reads on other threads.
     */
    public volatile ActivityComponentManager componentManager;
    /**
     * Created once in the constructor and never replaced, so it can serve as a stable monitor
     * object.
     */
    public final Object lock;
    public boolean injected;
    
    public Hilt_MainActivity() {
        this.lock = new Object();
        this.injected = false;
        // Runs only after lock and injected are assigned, so both already hold their values while
        // m() executes.
        this.m();
    }
    
    public final native void m();

    @Override
    public native final Object generatedComponent();

    public native final ActivityComponentManager n();

    @Override
    public native GeneratedComponentManager componentManager();

    public native ActivityComponentManager o();

    @Override
    public native ViewModelProvider.Factory getDefaultViewModelProviderFactory();

    @Override
    public native void onCreate(final Bundle savedInstanceState);

    @Override
    public native void onDestroy();

    public native void q();

    private native void p();

    // Binds the native implementations of this class before first use.
    static
    {
        // Registration comes first, before the Hidden0 call that follows it.
        DtcLoader.registerNativesForClass(0, Hilt_MainActivity.class);
        Hidden0.special_clinit_0_110(Hilt_MainActivity.class);
    }
}
