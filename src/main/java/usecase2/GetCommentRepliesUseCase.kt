/*
 * Forwards parentId, cursor and limit to CommentRepository.replyToComment, defaulting to a null
 * cursor and a limit of 10.
 */
package usecase2

import com.obnetor.xfdm.domain.repository.CommentRepository

class GetCommentRepliesUseCase(
    private val repository: CommentRepository) {

    suspend fun getReplies(
        parentId: Long,
        cursor: String? = null,
        limit: Int = 10
    ) = repository.replyToComment(parentId, cursor, limit)

}
