package com.obnetor.xfdm.data.repository.detail;

import com.obnetor.xfdm.domain.repository.EntityRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import app.cast.usecase.WatchProgressUseCase;

public abstract class DetailSourceProvider implements Factory {
    public static WatchProgressUseCase provideDetailSource(EntityRepository entityRepository) {
        // Returns WatchProgressUseCase as declared; a null from createDetailSource throws
        // NullPointerException.
        return Preconditions.checkNotNullFromProvides(DetailFactory.INSTANCE.createDetailSource(entityRepository));
    }
}
