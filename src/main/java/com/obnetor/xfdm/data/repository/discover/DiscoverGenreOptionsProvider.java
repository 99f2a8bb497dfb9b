/*
 * Supplies the GetDiscoverGenreOptionsUseCase binding through
 * DiscoverUseCaseFactory.Companion.createGenreOptionsUseCase. The class is abstract and holds only
 * a static method, so it is called without an instance, and the factory is reached through its
 * Companion rather than an INSTANCE field.
 */
package com.obnetor.xfdm.data.repository.discover;

import com.obnetor.xfdm.domain.repository.MediaUploadRepository;
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverGenreOptionsUseCase;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class DiscoverGenreOptionsProvider implements Factory {
    public static GetDiscoverGenreOptionsUseCase provideDiscoverGenreOptionsUseCase(MediaUploadRepository discoverRepository) {
        // Built from the MediaUploadRepository passed in; a null from
        // createGenreOptionsUseCase throws NullPointerException here.
        return Preconditions.checkNotNullFromProvides(DiscoverUseCaseFactory.Companion.createGenreOptionsUseCase(discoverRepository));
    }
}
