/*
 * Provides the three ad-material use cases to ViewModels, each built on the injected
 * BulkActionRepository. The providers sit in a companion object because an abstract module class
 * cannot hold instance provider methods.
 */
package com.obnetor.xfdm.data.repository.ad

import com.obnetor.xfdm.domain.repository.BulkActionRepository
import com.obnetor.xfdm.domain.usecase.ad.GetPlaybackAdMaterialsUseCase
import com.obnetor.xfdm.domain.usecase.ad.GetProfileAdMaterialUseCase
import com.obnetor.xfdm.domain.usecase.ad.GetSearchAdMaterialUseCase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ViewModelComponent
import dagger.hilt.android.scopes.ViewModelScoped

@Module
@InstallIn(ViewModelComponent::class)
abstract class AdUseCaseModule {
    companion object {
        @Provides
        @ViewModelScoped
        fun createPlaybackUseCase(repository: BulkActionRepository): GetPlaybackAdMaterialsUseCase {
            return GetPlaybackAdMaterialsUseCase(repository)
        }

        @Provides
        @ViewModelScoped
        fun createProfileUseCase(repository: BulkActionRepository): GetProfileAdMaterialUseCase {
            return GetProfileAdMaterialUseCase(repository)
        }

        @Provides
        @ViewModelScoped
        fun createSearchUseCase(repository: BulkActionRepository): GetSearchAdMaterialUseCase {
            return GetSearchAdMaterialUseCase(repository)
        }
    }
}
