package com.obnetor.xfdm.data.repository.comment;

import com.obnetor.xfdm.domain.repository.CommentRepository;
import usecase2.SearchUseCase;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class CommentWriterProvider implements Factory {
    public static SearchUseCase provideCommentWriter(CommentRepository commentRepository) {
        // Returns SearchUseCase as declared; a null from createCommentLoader throws
        // NullPointerException.
        return Preconditions.checkNotNullFromProvides(CommentFactory.Companion.createCommentLoader(commentRepository));
    }
}
