/*
 * Hilt bindings in the singleton component that tie the feedback interfaces to their
 * implementations.
 */
package com.obnetor.xfdm.data.repository.feedback

import com.obnetor.xfdm.data.supabase.feedback.SupabaseProductFeedbackRemoteDataSource
import com.obnetor.xfdm.domain.repository.FeedbackRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Product feedback: the repository and the RPC source behind it. */
@Module
@InstallIn(SingletonComponent::class)
abstract class ProductFeedbackModule {
    @Binds
    abstract fun bindFeedbackRepository(impl: ProductFeedbackRepositoryImpl): FeedbackRepository

    /**
     * This FeedbackRepository is a different type from the domain interface of the same simple
     * name imported above. It resolves to the Supabase remote data source.
     */
    @Binds
    abstract fun bindFeedbackRemote(
        impl: SupabaseProductFeedbackRemoteDataSource,
    ): com.obnetor.xfdm.data.supabase.feedback.FeedbackRepository
}
