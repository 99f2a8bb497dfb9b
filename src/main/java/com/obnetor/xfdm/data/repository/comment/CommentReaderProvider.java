/*
 * Supplies the CommentListUseCase binding by passing the CommentRepository to
 * CommentFactory.Companion.createCommentEditor. The class is abstract and holds only a static
 * method, so it is called without an instance.
 */
package com.obnetor.xfdm.data.repository.comment;

import com.obnetor.xfdm.domain.repository.CommentRepository;
import usecase2.CommentListUseCase;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class CommentReaderProvider implements Factory {
    public static CommentListUseCase provideCommentReader(CommentRepository commentRepository) {
        // Returns CommentListUseCase as declared; a null from createCommentEditor throws
        // NullPointerException.
        return Preconditions.checkNotNullFromProvides(CommentFactory.Companion.createCommentEditor(commentRepository));
    }
}
