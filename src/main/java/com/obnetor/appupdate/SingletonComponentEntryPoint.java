/*
 * Entry point installed in SingletonComponent. Hilt_XfdmApplication calls its inject method once
 * from onCreate to fill XfdmApplication's fields.
 */
package com.obnetor.appupdate;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn({SingletonComponent.class})
@OriginatingElement(topLevelClass = XfdmApplication.class)
@GeneratedEntryPoint
public interface SingletonComponentEntryPoint {
    void inject(final XfdmApplication application);
}
