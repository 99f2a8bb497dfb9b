/*
 * Static provider that builds an ObserveRecentUseCase from a NotificationRepository through
 * NotificationUseCaseFactory.Companion.createNotificationMarker.
 */
package com.obnetor.xfdm.data.repository.notification;

import com.obnetor.xfdm.domain.repository.NotificationRepository;

import usecase3.ObserveRecentUseCase;

public abstract class NotificationTokenModule_Companion_ProvideObserveUnreadCountUseCaseFactory implements dagger.internal.e {
    public static ObserveRecentUseCase provideObserveRecentUseCase(NotificationRepository notificationRepository) {
        // The cast to ObserveRecentUseCase follows dagger.internal.d.d, and a mismatched result
        // type fails with ClassCastException.
        return (ObserveRecentUseCase) dagger.internal.d.d(NotificationUseCaseFactory.Companion.createNotificationMarker(notificationRepository));
    }
}
