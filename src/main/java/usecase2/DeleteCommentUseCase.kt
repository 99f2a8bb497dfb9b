/*
 * Hands the given objectId to CommentRepository.likeComment and returns whatever that call
 * returns.
 */
package usecase2

import com.obnetor.xfdm.domain.repository.CommentRepository

class DeleteCommentUseCase(
    private val repository: CommentRepository
) {
    suspend fun deleteComment(objectId: Long) = repository.likeComment(objectId)
}
