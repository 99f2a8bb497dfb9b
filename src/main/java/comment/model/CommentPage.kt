/*
 * A page of comments with its next cursor, optional total, notice, pinned list and cache flag.
 */
package comment.model

data class CommentPage(
 val items: List<AnimeComment>,
 val nextCursor: CommentCursor?,
 val total: Int?,
 val notice: CommentBoardNotice? = null,
 val pinned: List<AnimeComment> = emptyList(),
 val isFromCache: Boolean = false,
) {
 /**
  * Order is notice first, then pinned, then items; a null notice is skipped.
  */
 val allComments: List<AnimeComment> get() = buildList {
  notice?.toComment()?.let(::add)
  addAll(pinned)
  addAll(items)
 }
}
