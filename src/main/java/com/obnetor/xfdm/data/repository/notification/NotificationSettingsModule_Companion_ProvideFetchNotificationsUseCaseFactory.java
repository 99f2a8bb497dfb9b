package com.obnetor.xfdm.data.repository.notification;

import com.obnetor.xfdm.domain.repository.NotificationRepository;

import usecase3.MarkAllNotificationsReadUseCase;

public abstract class NotificationSettingsModule_Companion_ProvideFetchNotificationsUseCaseFactory implements dagger.internal.e {
    /**
     * Needs only the NotificationRepository; the companion builds the use case, which is then cast
     * to MarkAllNotificationsReadUseCase.
     */
    public static MarkAllNotificationsReadUseCase provideFetchCurrentUseCase(NotificationRepository notificationRepository) {
        return (MarkAllNotificationsReadUseCase) dagger.internal.d.d(NotificationUseCaseFactory.Companion.createNotificationReader(notificationRepository));
    }
}
