/*
 * Static provider that builds a MarkNotificationReadUseCase from a NotificationRepository through
 * NotificationUseCaseFactory.Companion.createNotificationWriter.
 */
package com.obnetor.xfdm.data.repository.notification;

import com.obnetor.xfdm.domain.repository.NotificationRepository;

import usecase3.MarkNotificationReadUseCase;

public abstract class NotificationChannelModule_Companion_ProvideGetNotificationUseCaseFactory implements dagger.internal.e {
    public static MarkNotificationReadUseCase provideFetchByIdUseCase(NotificationRepository notificationRepository) {
        // The companion's result goes through dagger.internal.d.d, and a result that is not a
        // MarkNotificationReadUseCase throws ClassCastException at the cast.
        return (MarkNotificationReadUseCase) dagger.internal.d.d(NotificationUseCaseFactory.Companion.createNotificationWriter(notificationRepository));
    }
}
