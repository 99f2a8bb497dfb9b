/*
 * Supplies the ReportCommentUseCase binding by passing the CommentRepository to
 * CommentFactory.Companion.createCommentReporter. The class is abstract and holds only a static
 * method, so it is called without an instance.
 */
package com.obnetor.xfdm.data.repository.comment;

import com.obnetor.xfdm.domain.repository.CommentRepository;
import usecase2.ReportCommentUseCase;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class CommentReportProvider implements Factory {
    public static ReportCommentUseCase provideCommentReport(CommentRepository commentRepository) {
        // Returns ReportCommentUseCase as declared; a null from createCommentReporter throws
        // NullPointerException.
        return Preconditions.checkNotNullFromProvides(CommentFactory.Companion.createCommentReporter(commentRepository));
    }
}
