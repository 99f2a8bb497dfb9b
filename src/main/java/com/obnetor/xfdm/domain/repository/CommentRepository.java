/*
 * Suspending comment operations keyed by long ids: a cursor-paged fetch with sort and limit,
 * posting with an optional parent, replying, liking, reporting with a CommentReportReason, and
 * deleting.
 */
package com.obnetor.xfdm.domain.repository;

import com.obnetor.xfdm.domain.model.comment.CommentReportReason;
import com.obnetor.xfdm.domain.model.comment.CommentSort;

import kotlin.coroutines.Continuation;

public interface CommentRepository {
  Object fetchComments(long animeId, CommentSort sort, String cursor, int limit, Continuation continuation);

  /**
   * Parentid is a boxed Long, so callers can pass null when the comment has no parent.
   */
  Object postComment(long animeId, String content, Long Parentid, Continuation continuation);

  /**
   * Takes the parent as a primitive long plus an int, unlike postComment's nullable Long.
   */
  Object replyToComment(long parentId, String replyText, int ContentSortmode, Continuation continuation);

  Object likeComment(long commentId, Continuation continuation);

  Object reportComment(long commentId, CommentReportReason commentReportReason, Continuation continuation);

  Object deleteComment(long commentId, Continuation continuation);
}
