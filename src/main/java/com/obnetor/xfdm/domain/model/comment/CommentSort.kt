/*
 * Enumerates the three orderings available for comment lists.
 */
package com.obnetor.xfdm.domain.model.comment

enum class CommentSort {
    Latest,
    MostLiked,
    MostReplies
}
