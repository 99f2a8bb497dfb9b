/*
 * Suspend-style comment operations keyed by a long id: post text with an optional nullable parent
 * id, like, delete, report with a reason, and page through comments or replies by a string cursor
 * and int limit, with comments also taking a sort.
 */
package com.obnetor.xfdm.data.supabase.comment;

import com.obnetor.xfdm.domain.model.comment.CommentReportReason;
import com.obnetor.xfdm.domain.model.comment.CommentSort;

import kotlin.coroutines.Continuation;

public interface CommentRepository {
    Object postComment(long id, String text, Long parentId, Continuation continuation);

    Object likeComment(long id, Continuation continuation);

    Object deleteComment(long id, Continuation continuation);

    Object fetchComments(long id, CommentSort commentSort, String cursor, int limit, Continuation continuation);

    Object fetchReplies(long id, String cursor, int limit, Continuation continuation);

    Object reportComment(long id, CommentReportReason reason, Continuation continuation);
}
