/*
 * Dagger provider that builds the AdFreeDecisionPolicy from a ClockResolver, such as the one
 * AdFreeObserveUseCaseFactory supplies, through the shared AdFreeUseCaseFactory instance; a null
 * result throws.
 */
package com.obnetor.xfdm.data.repository.adfree;

import com.obnetor.xfdm.domain.usecase.adfree.AdFreeDecisionPolicy;
import com.obnetor.xfdm.domain.usecase.adfree.ClockResolver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class AdFreeStatusUseCaseFactory implements Factory {
    public static AdFreeDecisionPolicy provideAdFreeStatusUseCase(ClockResolver clockResolver) {
        return (AdFreeDecisionPolicy) Preconditions.checkNotNullFromProvides(AdFreeUseCaseFactory.factory.createDecisionPolicy(clockResolver));
    }
}
