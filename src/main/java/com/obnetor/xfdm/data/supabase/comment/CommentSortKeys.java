/*
 * Maps each handled CommentSort value to its string sort key; toSortKey only forwards to
 * sortKeyOf.
 */
package com.obnetor.xfdm.data.supabase.comment;

import com.obnetor.xfdm.domain.model.comment.CommentSort;

import kotlin.NoWhenBranchMatchedException;

/**
 * Maps comment sort options to their string keys.
 */
public abstract class CommentSortKeys {
    public static final String toSortKey(CommentSort comment) {
        return sortKeyOf(comment);
    }

    public static final String sortKeyOf(CommentSort comment) {
        // Switching on a null CommentSort throws NullPointerException before any case is checked.
        switch (comment) {
            case Latest:
                return "latest";
            case MostLiked:
                return "most_liked";
            case MostReplies:
                return "most_replies";
            // Any CommentSort constant other than the three above throws here, so a new constant
            // needs its own case.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
