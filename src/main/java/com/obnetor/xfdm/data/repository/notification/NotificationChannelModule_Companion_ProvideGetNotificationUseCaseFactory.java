package com.obnetor.xfdm.data.repository.notification;

import com.obnetor.xfdm.domain.repository.NotificationRepository;

import usecase3.FetchByIdUseCase;

public abstract class NotificationChannelModule_Companion_ProvideGetNotificationUseCaseFactory implements dagger.internal.e {
    /**
     * Stateless: each call asks the companion again with the given repository, so no instance is
     * reused here.
     */
    public static FetchByIdUseCase provideFetchByIdUseCase(NotificationRepository notificationRepository) {
        return (FetchByIdUseCase) dagger.internal.d.d(NotificationUseCaseFactory.Companion.provideFetchByIdUseCase(notificationRepository));
    }
}
