package usecase2

import com.obnetor.xfdm.domain.repository.CommentRepository

/**
 * Creates a new comment or reply.
 */
class PostCommentUseCase(
    private val repository: CommentRepository
) {
    /**
     * parentId is passed through as given, null included; content is not checked here.
     */
    suspend fun postComment(
        animeId: Long,
        content: String,
        parentId: Long?
    ) = repository.postComment(animeId, content, parentId)
}
