/*
 * Hilt entry point installed in ActivityComponent. ActivityComponentEntryPoint implements it,
 * which lets the activity component inject MainActivity's members.
 */
package com.obnetor.appupdate;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn({ActivityComponent.class})
@OriginatingElement(topLevelClass = MainActivity.class)
@GeneratedEntryPoint
public interface MainActivityInjector {
    void injectMainActivity(MainActivity mainActivity);
}
