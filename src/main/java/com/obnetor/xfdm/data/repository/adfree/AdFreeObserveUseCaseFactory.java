/*
 * Dagger provider that returns the ClockResolver made by the shared AdFreeUseCaseFactory instance,
 * with a null check; AdFreeStatusUseCaseFactory takes a ClockResolver as its input.
 */
package com.obnetor.xfdm.data.repository.adfree;

import com.obnetor.xfdm.domain.usecase.adfree.ClockResolver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class AdFreeObserveUseCaseFactory implements Factory {
    public static ClockResolver provideAdFreeObserveUseCase() {
        return (ClockResolver) Preconditions.checkNotNullFromProvides(AdFreeUseCaseFactory.factory.createClockResolver());
    }
}
