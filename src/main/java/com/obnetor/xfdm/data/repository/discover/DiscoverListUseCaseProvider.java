/*
 * Supplies the GetDiscoverItemsUseCase binding by passing the MediaUploadRepository, received as
 * discoverRepository, to DiscoverUseCaseFactory.Companion.createBrowseUseCase. The class is
 * abstract and holds only a static method, so it is called without an instance.
 */
package com.obnetor.xfdm.data.repository.discover;

import com.obnetor.xfdm.domain.repository.MediaUploadRepository;
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverItemsUseCase;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class DiscoverListUseCaseProvider implements Factory {
    public static GetDiscoverItemsUseCase provideDiscoverListUseCase(MediaUploadRepository discoverRepository) {
        // Built from the MediaUploadRepository passed in; a null from createBrowseUseCase
        // throws NullPointerException.
        return Preconditions.checkNotNullFromProvides(DiscoverUseCaseFactory.Companion.createBrowseUseCase(discoverRepository));
    }
}
