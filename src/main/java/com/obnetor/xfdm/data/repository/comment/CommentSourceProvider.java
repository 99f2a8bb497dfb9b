/*
 * Supplies the AnimeUseCase binding by passing the CommentRepository to
 * CommentFactory.Companion.createCommentPoster. The class is abstract and holds only a static
 * method, so it is called without an instance.
 */
package com.obnetor.xfdm.data.repository.comment;

import com.obnetor.xfdm.domain.repository.CommentRepository;
import usecase2.AnimeUseCase;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class CommentSourceProvider implements Factory {
    public static AnimeUseCase provideCommentSource(CommentRepository commentRepository) {
        // Returns AnimeUseCase as declared; a null from createCommentPoster throws
        // NullPointerException.
        return Preconditions.checkNotNullFromProvides(CommentFactory.Companion.createCommentPoster(commentRepository));
    }
}
