/*
 * Static provider that builds an ObserveProviderUseCase from an ObservableListRepository through
 * NotificationUseCaseFactory.Companion.createNotificationSyncer.
 */
package com.obnetor.xfdm.data.repository.notification;

import com.obnetor.xfdm.domain.repository.ObservableListRepository;

import usecase3.ObserveProviderUseCase;

public abstract class NotificationMessageModule_Companion_ProvideObserveNotificationsUseCaseFactory implements dagger.internal.e {
    public static ObserveProviderUseCase provideObserveProviderUseCase(ObservableListRepository observableListRepository) {
        // No state is kept here, so each call reaches createNotificationSyncer again before
        // dagger.internal.d.d and the cast.
        return (ObserveProviderUseCase) dagger.internal.d.d(NotificationUseCaseFactory.Companion.createNotificationSyncer(observableListRepository));
    }
}
