/*
 * Returns the SecurityProvider from the shared SecurityConfigModule instance, without going
 * through AppModule.
 */
package com.obnetor.appupdate;

import com.obnetor.xfdm.core.security.SecurityProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class SecurityPolicyFactory implements Factory {
    public static SecurityProvider create() {
        return (SecurityProvider) Preconditions.d(SecurityConfigModule.INSTANCE.provideSecurityPolicy());
    }
}
