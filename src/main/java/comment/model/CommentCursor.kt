/*
 * Paging cursor kept as raw JSON text in an inline value class.
 */
package comment.model

@JvmInline
value class CommentCursor(val rawJson: String)
