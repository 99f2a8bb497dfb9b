/*
 * Supplies the PostCommentUseCase binding by passing the CommentRepository to
 * CommentFactory.Companion.createCommentDeleter. The class is abstract and holds only a static
 * method, so it is called without an instance.
 */
package com.obnetor.xfdm.data.repository.comment;

import com.obnetor.xfdm.domain.repository.CommentRepository;
import usecase2.PostCommentUseCase;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class CommentLikeProvider implements Factory {
    public static PostCommentUseCase provideCommentLike(CommentRepository commentRepository) {
        // Returns PostCommentUseCase as declared; a null from createCommentDeleter throws
        // NullPointerException.
        return Preconditions.checkNotNullFromProvides(CommentFactory.Companion.createCommentDeleter(commentRepository));
    }
}
