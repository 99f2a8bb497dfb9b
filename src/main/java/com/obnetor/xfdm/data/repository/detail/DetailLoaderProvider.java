package com.obnetor.xfdm.data.repository.detail;

import com.obnetor.xfdm.domain.repository.EntityRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import app.cast.usecase.RefreshAnimeDetailUseCase;

public abstract class DetailLoaderProvider implements Factory {
    public static RefreshAnimeDetailUseCase provideDetailLoader(EntityRepository entityRepository) {
        // Returns RefreshAnimeDetailUseCase as declared; a null from createDetailLoader throws
        // NullPointerException.
        return Preconditions.checkNotNullFromProvides(DetailFactory.INSTANCE.createDetailLoader(entityRepository));
    }
}
