/*
 * Board notice text and author, which can be turned into a pinned official comment.
 */
package comment.model

data class CommentBoardNotice(
 val content: String,
 val updatedAt: String,
 val author: CommentAuthor,
) {
 /**
  * Uses Long.MIN_VALUE as a fixed id and updatedAt as createdAt, with zero counts and no reaction.
  */
 fun toComment(): AnimeComment = AnimeComment(
  id = Long.MIN_VALUE,
  parentId = null,
  content = content,
  createdAt = updatedAt,
  replyCount = 0,
  likeCount = 0,
  isMine = false,
  myReaction = null,
  author = author,
  status = null,
  isOfficial = true,
  isPinned = true,
  isBoardNotice = true,
 )
}
