package com.obnetor.xfdm.data.repository.comment

import com.obnetor.xfdm.domain.repository.CommentRepository
import usecase2.AnimeUseCase
import usecase2.CommentListUseCase
import usecase2.DeleteCommentUseCase
import usecase2.PostCommentUseCase
import usecase2.ReportCommentUseCase
import usecase2.SearchUseCase

/**
 * Each method wraps the given comment repository in a new use case; nothing is cached between
 * calls, so any shared state lives only in the repository.
 */
abstract class CommentFactory {
    companion object {
        fun createCommentPoster(repository: CommentRepository): AnimeUseCase =
            AnimeUseCase(repository)

        fun createCommentLoader(repository: CommentRepository): SearchUseCase =
            SearchUseCase(repository)

        fun createCommentEditor(repository: CommentRepository): CommentListUseCase =
            CommentListUseCase(repository)

        fun createCommentDeleter(repository: CommentRepository): PostCommentUseCase =
            PostCommentUseCase(repository)

        fun createCommentReporter(repository: CommentRepository): ReportCommentUseCase =
            ReportCommentUseCase(repository)

        fun createCommentLiker(repository: CommentRepository): DeleteCommentUseCase =
            DeleteCommentUseCase(repository)
    }
}
