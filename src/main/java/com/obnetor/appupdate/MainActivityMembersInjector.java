/*
 * Static setters that write dependencies straight into MainActivity's fields, one field for each
 * method, with no checks on the values. The callers decide the order of the calls. Several methods
 * write to a field whose name differs from the method name, so follow the assignment rather than
 * the method name when tracing where a dependency ends up.
 */
package com.obnetor.appupdate;

import com.obnetor.xfdm.ad.AdPresenter;
import com.obnetor.xfdm.core.analytics.AnalyticsTracker;
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository;
import com.obnetor.xfdm.core.observability.ProblemReporter;
import com.obnetor.xfdm.core.update.UpdateChecker;
import com.obnetor.xfdm.domain.usecase.user.ObserveSessionUseCase;

import app.badge.service.BadgeRepositoryAdapter;

import cast.ReleaseCastClient;

import kotlinx.coroutines.o0_2;

public abstract class MainActivityMembersInjector {
    /**
     * The AdPresenter lands in adActivityHost.
     */
    public static void injectAdManager(MainActivity mainActivity, AdPresenter adPresenter) {
        mainActivity.adActivityHost = adPresenter;
    }

    /**
     * The tracker lands in analyticsReporter.
     */
    public static void injectAnalyticsTracker(MainActivity mainActivity, AnalyticsTracker analyticsTracker) {
        mainActivity.analyticsReporter = analyticsTracker;
    }

    public static void injectAppUpdateCoordinator(MainActivity mainActivity, AppUpdateCoordinator appUpdateCoordinator) {
        mainActivity.appUpdateCoordinator = appUpdateCoordinator;
    }

    /**
     * A null argument is stored as it is; nothing here rejects it.
     */
    public static void injectApplicationScope(MainActivity mainActivity, o0_2 coroutineScope) {
        mainActivity.applicationScope = coroutineScope;
    }

    public static void injectBrandStartupSession(MainActivity mainActivity, BrandStartupSession brandStartupSession) {
        mainActivity.brandStartupSession = brandStartupSession;
    }

    /**
     * The BadgeRepositoryAdapter lands in establishClientTrustSession.
     */
    public static void injectPlaybackHelper(MainActivity mainActivity, BadgeRepositoryAdapter badgeRepositoryAdapter) {
        mainActivity.establishClientTrustSession = badgeRepositoryAdapter;
    }

    /**
     * The UpdateChecker lands in installationIdProvider, the same type that
     * UpdateCoordinatorFactory produces.
     */
    public static void injectUpdateManager(MainActivity mainActivity, UpdateChecker updateChecker) {
        mainActivity.installationIdProvider = updateChecker;
    }

    public static void injectNotificationCoordinator(MainActivity mainActivity, NotificationCoordinator notificationCoordinator) {
        mainActivity.notificationCoordinator = notificationCoordinator;
    }

    /**
     * The ObserveSessionUseCase lands in observeCurrentUserUseCase.
     */
    public static void injectObserveCurrentUserUseCase(MainActivity mainActivity, ObserveSessionUseCase observeSessionUseCase) {
        mainActivity.observeCurrentUserUseCase = observeSessionUseCase;
    }

    public static void injectOpenPanelCoordinator(MainActivity mainActivity, OpenPanelStartupCoordinator openPanelStartupCoordinator) {
        mainActivity.openPanelStartupCoordinator = openPanelStartupCoordinator;
    }

    /**
     * The ProblemReporter lands in problemReporter.
     */
    public static void injectObservability(MainActivity mainActivity, ProblemReporter problemReporter) {
        mainActivity.problemReporter = problemReporter;
    }

    public static void injectSettingsHelper(MainActivity mainActivity, ReleaseCastClient releaseCastClient) {
        // Stores the release-cast-client step in releaseCast.
        mainActivity.releaseCast = releaseCastClient;
    }

    /**
     * The repository is stored as an instance, so it is the same object the caller passed in.
     */
    public static void injectPreferencesRepository(MainActivity mainActivity, UserPreferencesRepository userPreferencesRepository) {
        mainActivity.userPreferencesRepository = userPreferencesRepository;
    }
}
