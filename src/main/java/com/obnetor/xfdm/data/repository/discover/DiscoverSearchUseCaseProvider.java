/*
 * Supplies the GetDiscoverSectionUseCase binding by passing the MediaUploadRepository, received as
 * discoverRepository, to DiscoverUseCaseFactory.Companion.createRecentlyUpdatedUseCase. The class
 * is abstract and holds only a static method, so it is called without an instance.
 */
package com.obnetor.xfdm.data.repository.discover;

import com.obnetor.xfdm.domain.repository.MediaUploadRepository;
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverSectionUseCase;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class DiscoverSearchUseCaseProvider implements Factory {
    public static GetDiscoverSectionUseCase provideDiscoverSearchUseCase(MediaUploadRepository discoverRepository) {
        // Returns GetDiscoverSectionUseCase as declared; a null from createRecentlyUpdatedUseCase
        // throws NullPointerException.
        return Preconditions.checkNotNullFromProvides(DiscoverUseCaseFactory.Companion.createRecentlyUpdatedUseCase(discoverRepository));
    }
}
