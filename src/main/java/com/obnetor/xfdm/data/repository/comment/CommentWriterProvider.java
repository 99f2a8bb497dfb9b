/*
 * Supplies the GetCommentRepliesUseCase binding by passing the CommentRepository to
 * CommentFactory.Companion.createCommentLoader. The class is abstract and holds only a static
 * method, so it is called without an instance.
 */
package com.obnetor.xfdm.data.repository.comment;

import com.obnetor.xfdm.domain.repository.CommentRepository;
import usecase2.GetCommentRepliesUseCase;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class CommentWriterProvider implements Factory {
    public static GetCommentRepliesUseCase provideCommentWriter(CommentRepository commentRepository) {
        // Returns GetCommentRepliesUseCase as declared; a null from createCommentLoader throws
        // NullPointerException.
        return Preconditions.checkNotNullFromProvides(CommentFactory.Companion.createCommentLoader(commentRepository));
    }
}
