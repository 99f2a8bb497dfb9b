/*
 * Suspending comment operations for episodes: paged listing, single lookup, replies and likes,
 * posting comments, ratings and replies, editing, deleting, reporting, and reporting a playback
 * action.
 */
package com.obnetor.xfdm.data.supabase.play;

import com.obnetor.xfdm.domain.model.comment.CommentReportReason;

import app.brasanex.SendDanmakuInput;
import app.brasanex.SetPlayProgressInput;
import app.brasanex.SubmitBrasaNexInput;

import kotlin.coroutines.Continuation;

public interface CommentRemoteSource {
    Object deleteComment(long commentId, Continuation continuation);

    /**
     * Looked up by a string uid, whereas the other per-comment calls take the numeric commentId.
     */
    Object fetchComment(String commentUid, Continuation continuation);

    Object fetchCommentLikes(long commentId, Continuation continuation);

    Object fetchCommentReplies(long commentId, Continuation continuation);

    /**
     * Paged by page and pageSize for the episode given by its uid.
     */
    Object fetchComments(String episodeUid, int page, int pageSize, Continuation continuation);

    Object likeComment(long commentId, long userId, Continuation continuation);

    Object postComment(SubmitBrasaNexInput input, Continuation continuation);

    Object postRating(SendDanmakuInput input, Continuation continuation);

    Object postReply(SetPlayProgressInput input, Continuation continuation);

    Object reportComment(long commentId, CommentReportReason reason, Continuation continuation);

    /**
     * Takes both the numeric episode id and the episode uid.
     */
    Object reportPlaybackAction(AndroidPlaybackAction action, long episodeId, String episodeUid, Continuation continuation);

    Object updateComment(long commentId, long userId, String content, Continuation continuation);
}
