package com.obnetor.xfdm.data.repository.detail;

import com.obnetor.xfdm.domain.repository.EntityRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import app.cast.usecase.SaveProgressUseCase;

public abstract class DetailLoaderProvider implements Factory {
    public static SaveProgressUseCase provideDetailLoader(EntityRepository entityRepository) {
        // Returns SaveProgressUseCase as declared; a null from createDetailLoader throws
        // NullPointerException.
        return Preconditions.checkNotNullFromProvides(DetailFactory.INSTANCE.createDetailLoader(entityRepository));
    }
}
