/*
 * Dagger module in the singleton component that provides a SecurityProvider. The provider builds
 * client info for trust checks from a fixed application id, a fixed number, the "release" label
 * and the device's SDK level.
 */
package com.obnetor.appupdate;

import android.os.Build;

import com.obnetor.xfdm.core.security.ClientTrustClientInfo;
import com.obnetor.xfdm.core.security.SecurityProvider;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;

@Module
@InstallIn(SingletonComponent.class)
public final class SecurityConfigModule {
    public static final SecurityConfigModule INSTANCE = new SecurityConfigModule();

    @Provides
    public final SecurityProvider provideSecurityPolicy() {
        // The lambda calls createSecurityConfig on each use, so every call returns a new
        // ClientTrustClientInfo.
        return () -> createSecurityConfig();
    }

    public static final ClientTrustClientInfo createSecurityConfig() {
        String applicationId = "org.sample.storefront.player";
        return new ClientTrustClientInfo(applicationId, 60026900, "release", Build.VERSION.SDK_INT);
    }
}
