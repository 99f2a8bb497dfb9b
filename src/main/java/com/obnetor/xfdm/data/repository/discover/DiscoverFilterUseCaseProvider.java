/*
 * Supplies the GetDiscoverFeedUseCase binding by passing the MediaUploadRepository, received under
 * the parameter name discoverRepository, to
 * DiscoverUseCaseFactory.Companion.createMetaTagsUseCase. The class is abstract and holds only a
 * static method, so it is called without an instance.
 */
package com.obnetor.xfdm.data.repository.discover;

import com.obnetor.xfdm.domain.repository.MediaUploadRepository;
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverFeedUseCase;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class DiscoverFilterUseCaseProvider implements Factory {
    public static GetDiscoverFeedUseCase provideDiscoverFilterUseCase(MediaUploadRepository discoverRepository) {
        // Returns GetDiscoverFeedUseCase as declared; a null from createMetaTagsUseCase
        // throws NullPointerException.
        return Preconditions.checkNotNullFromProvides(DiscoverUseCaseFactory.Companion.createMetaTagsUseCase(discoverRepository));
    }
}
