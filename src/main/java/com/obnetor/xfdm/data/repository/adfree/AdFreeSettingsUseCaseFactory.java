/*
 * Dagger provider that returns the AdFreeReconciler built by the shared AdFreeUseCaseFactory
 * instance; a null result raises an exception instead of being injected.
 */
package com.obnetor.xfdm.data.repository.adfree;

import com.obnetor.xfdm.domain.usecase.adfree.AdFreeReconciler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class AdFreeSettingsUseCaseFactory implements Factory {
    public static AdFreeReconciler provideAdFreeSettingsUseCase() {
        return (AdFreeReconciler) Preconditions.checkNotNullFromProvides(AdFreeUseCaseFactory.factory.createReconciler());
    }
}
