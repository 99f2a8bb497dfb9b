/*
 * Static setters that write XfdmApplication's injected fields, one field for each method, with no
 * checks on the values. Most of them take a javax.inject.Provider and store the provider itself.
 * Nothing is created at injection time; a dependency is produced only when something calls get()
 * on the stored provider. The numbered provider methods, Primary through Duodenary, say nothing
 * about their target field, so the assignment line is the only guide.
 */
package com.obnetor.appupdate;

import com.obnetor.xfdm.core.datastore.UserPreferencesRepository;
import com.obnetor.xfdm.core.observability.Observer;
import com.obnetor.xfdm.core.observability.ProblemReporter;

import javax.inject.Provider;

import kotlinx.coroutines.o0_2;

public abstract class XfdmApplicationMembersInjector {
    /**
     * The first provider fills adRuntimeConfigRepository.
     */
    public static void injectPrimaryProvider(XfdmApplication xfdmApplication, Provider provider) {
        xfdmApplication.adRuntimeConfigRepository = provider;
    }

    /**
     * The o0_2 scope is stored directly, not wrapped in a Provider.
     */
    public static void injectApplicationScope(XfdmApplication xfdmApplication, o0_2 coroutineScope) {
        xfdmApplication.applicationScope = coroutineScope;
    }

    public static void injectSecondaryProvider(XfdmApplication xfdmApplication, Provider provider) {
        xfdmApplication.authRecoveryLifecycle = provider;
    }

    /**
     * The Observer lands in crashReporter.
     */
    public static void injectObservabilityReporter(XfdmApplication xfdmApplication, Observer observer) {
        xfdmApplication.crashReporter = observer;
    }

    public static void injectTertiaryProvider(XfdmApplication xfdmApplication, Provider provider) {
        xfdmApplication.imageLoaderFactory = provider;
    }

    public static void injectQuaternaryProvider(XfdmApplication xfdmApplication, Provider provider) {
        xfdmApplication.imageOkHttpClient = provider;
    }

    public static void injectQuinaryProvider(XfdmApplication xfdmApplication, Provider provider) {
        xfdmApplication.mediaCacheMaintenanceCoordinator = provider;
    }

    public static void injectSenaryProvider(XfdmApplication xfdmApplication, Provider provider) {
        xfdmApplication.mediaCacheNetworkPolicyCoordinator = provider;
    }

    public static void injectSeptenaryProvider(XfdmApplication xfdmApplication, Provider provider) {
        xfdmApplication.mediaDownloadRecoveryLifecycle = provider;
    }

    public static void injectOctonaryProvider(XfdmApplication xfdmApplication, Provider provider) {
        xfdmApplication.networkPathMonitor = provider;
    }

    public static void injectNonaryProvider(XfdmApplication xfdmApplication, Provider provider) {
        xfdmApplication.observeCurrentUser = provider;
    }

    public static void injectDenaryProvider(XfdmApplication xfdmApplication, Provider provider) {
        xfdmApplication.oomHeapDump = provider;
    }

    /**
     * The Undenary provider fills orchestrator.
     */
    public static void injectUndenaryProvider(XfdmApplication xfdmApplication, Provider provider) {
        xfdmApplication.orchestrator = provider;
    }

    /**
     * The ProblemReporter lands in problemReporter, stored as an instance.
     */
    public static void injectObservabilityLogger(XfdmApplication xfdmApplication, ProblemReporter problemReporter) {
        xfdmApplication.problemReporter = problemReporter;
    }

    /**
     * The Duodenary provider fills supabaseEndpointRefresher.
     */
    public static void injectDuodenaryProvider(XfdmApplication xfdmApplication, Provider provider) {
        xfdmApplication.supabaseEndpointRefresher = provider;
    }

    /**
     * The repository is stored as an instance, not as a Provider.
     */
    public static void injectPreferencesRepository(XfdmApplication xfdmApplication, UserPreferencesRepository userPreferencesRepository) {
        xfdmApplication.userPreferencesRepository = userPreferencesRepository;
    }
}
