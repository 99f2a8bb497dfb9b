package usecase2

import com.obnetor.xfdm.domain.repository.CommentRepository

/**
 * Creates a new comment or reply.
 */
class PostCommentUseCase(
    private val repository: CommentRepository
) {
    /**
     * parentId is passed through as given, null included; message is not checked here.
     */
    suspend fun postComment(
        objectId: Long,
        message: String,
        parentId: Long?
    ) = repository.postComment(objectId, message, parentId)
}
