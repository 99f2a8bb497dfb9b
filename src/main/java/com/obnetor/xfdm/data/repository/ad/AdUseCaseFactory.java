/*
 * Dagger provider that builds the AdStatusSource from the injected ValueStreamSource through
 * AdModule; checkNotNullFromProvides throws if the module returns null, so consumers never receive
 * null.
 */
package com.obnetor.xfdm.data.repository.ad;

import com.obnetor.xfdm.domain.repository.ValueStreamSource;
import com.obnetor.xfdm.domain.usecase.ad.AdStatusSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class AdUseCaseFactory implements Factory {
    public static AdStatusSource provideAdUseCase(ValueStreamSource valueStreamSource) {
        return (AdStatusSource) Preconditions.checkNotNullFromProvides(AdModule.Companion.provideAdUseCase(valueStreamSource));
    }
}
