/*
 * Hilt module for the singleton component that builds six comment use cases, each from a
 * CommentRepository. The module takes CommentRepository as a dependency and does not bind it
 * itself.
 */
package com.obnetor.xfdm.data.repository.comment

import com.obnetor.xfdm.domain.repository.CommentRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import usecase2.AnimeUseCase
import usecase2.CommentListUseCase
import usecase2.DeleteCommentUseCase
import usecase2.PostCommentUseCase
import usecase2.ReportCommentUseCase
import usecase2.GetCommentRepliesUseCase

@Module
@InstallIn(SingletonComponent::class)
abstract class CommentFactory {
    companion object {
        /**
         * Dagger matches providers by return type, not by function name. For example, a request
         * for PostCommentUseCase is served by createCommentDeleter, and DeleteCommentUseCase by
         * createCommentLiker.
         */
        @Provides
        fun createCommentPoster(repository: CommentRepository): AnimeUseCase =
            AnimeUseCase(repository)

        @Provides
        fun createCommentLoader(repository: CommentRepository): GetCommentRepliesUseCase =
            GetCommentRepliesUseCase(repository)

        @Provides
        fun createCommentEditor(repository: CommentRepository): CommentListUseCase =
            CommentListUseCase(repository)

        @Provides
        fun createCommentDeleter(repository: CommentRepository): PostCommentUseCase =
            PostCommentUseCase(repository)

        @Provides
        fun createCommentReporter(repository: CommentRepository): ReportCommentUseCase =
            ReportCommentUseCase(repository)

        @Provides
        fun createCommentLiker(repository: CommentRepository): DeleteCommentUseCase =
            DeleteCommentUseCase(repository)
    }
}
