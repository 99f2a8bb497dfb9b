/*
 * Forwards listing requests to CommentRepository.fetchComments, defaulting to a null cursor and
 * pageSize 20.
 */
package usecase2

import com.obnetor.xfdm.domain.model.comment.CommentSort
import com.obnetor.xfdm.domain.repository.CommentRepository

/**
 * Loads comments for a target object.
 */
class CommentListUseCase(
    private val repository: CommentRepository
) {
    /**
     * No argument is checked here, so a zero or negative pageSize reaches the repository as given.
     */
    suspend fun listComments(
        objectId: Long,
        sortBy: CommentSort,
        cursor: String? = null,
        pageSize: Int = 20
    ) = repository.fetchComments(objectId, sortBy, cursor, pageSize)
}
