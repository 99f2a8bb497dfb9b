/*
 * Supplies an ObserveAnimeDetailUseCase binding by passing the EntityRepository to
 * DetailFactory.Companion.createDetailLoader. The class is abstract and holds only a static
 * method, so it is called without an instance.
 */
package com.obnetor.xfdm.data.repository.detail;

import com.obnetor.xfdm.domain.repository.EntityRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import app.cast.usecase.ObserveAnimeDetailUseCase;

public abstract class DetailSourceProvider implements Factory {
    public static ObserveAnimeDetailUseCase provideDetailSource(EntityRepository entityRepository) {
        // Returns ObserveAnimeDetailUseCase as declared; a null from createDetailLoader throws
        // NullPointerException.
        return Preconditions.checkNotNullFromProvides(DetailFactory.Companion.createDetailLoader(entityRepository));
    }
}
