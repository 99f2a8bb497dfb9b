package com.obnetor.xfdm.data.repository.notification;

import com.obnetor.xfdm.domain.repository.NotificationRepository;

import usecase3.FetchCurrentUseCase;

public abstract class NotificationSettingsModule_Companion_ProvideFetchNotificationsUseCaseFactory implements dagger.internal.e {
    /**
     * Needs only the NotificationRepository; the companion builds the use case, which is then cast
     * to FetchCurrentUseCase.
     */
    public static FetchCurrentUseCase provideFetchCurrentUseCase(NotificationRepository notificationRepository) {
        return (FetchCurrentUseCase) dagger.internal.d.d(NotificationUseCaseFactory.Companion.provideFetchCurrentUseCase(notificationRepository));
    }
}
