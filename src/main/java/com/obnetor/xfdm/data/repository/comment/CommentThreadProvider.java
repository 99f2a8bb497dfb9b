/*
 * Supplies the DeleteCommentUseCase binding by passing the CommentRepository to
 * CommentFactory.Companion.createCommentLiker. The class is abstract and holds only a static
 * method, so it is called without an instance.
 */
package com.obnetor.xfdm.data.repository.comment;

import com.obnetor.xfdm.domain.repository.CommentRepository;
import usecase2.DeleteCommentUseCase;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class CommentThreadProvider implements Factory {
    public static DeleteCommentUseCase provideCommentThread(CommentRepository commentRepository) {
        // Returns DeleteCommentUseCase as declared; a null from createCommentLiker throws
        // NullPointerException.
        return Preconditions.checkNotNullFromProvides(CommentFactory.Companion.createCommentLiker(commentRepository));
    }
}
