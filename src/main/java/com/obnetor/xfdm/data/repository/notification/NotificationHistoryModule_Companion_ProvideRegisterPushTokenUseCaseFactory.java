/*
 * Static provider that builds a RefreshProviderUseCase from an ObservableListRepository through
 * NotificationUseCaseFactory.Companion.createNotificationPruner.
 */
package com.obnetor.xfdm.data.repository.notification;

import com.obnetor.xfdm.domain.repository.ObservableListRepository;

import usecase3.RefreshProviderUseCase;

public abstract class NotificationHistoryModule_Companion_ProvideRegisterPushTokenUseCaseFactory implements dagger.internal.e {
    public static RefreshProviderUseCase provideRefreshProviderUseCase(ObservableListRepository observableListRepository) {
        // The repository is forwarded unchanged, and the returned object is cast to
        // RefreshProviderUseCase after dagger.internal.d.d.
        return (RefreshProviderUseCase) dagger.internal.d.d(NotificationUseCaseFactory.Companion.createNotificationPruner(observableListRepository));
    }
}
