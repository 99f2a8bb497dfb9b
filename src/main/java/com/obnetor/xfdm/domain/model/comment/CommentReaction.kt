/*
 * Enumerates the two reactions a comment can receive: Like and Dislike.
 */
package com.obnetor.xfdm.domain.model.comment

enum class CommentReaction {
    Like,
    Dislike
}
