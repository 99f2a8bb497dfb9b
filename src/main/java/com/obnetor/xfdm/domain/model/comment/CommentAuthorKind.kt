/*
 * Distinguishes comment authors of kind User from those of kind Legacy.
 */
package com.obnetor.xfdm.domain.model.comment

enum class CommentAuthorKind {
    User,
    Legacy
}
