package usecase2

import com.obnetor.xfdm.domain.repository.CommentRepository

class SearchUseCase(
    private val repository: CommentRepository) {

    /**
     * Defaults to no cursor and a limit of 10, passed through unchanged.
     */
    suspend fun searchAnime(
        id: Long,
        cursor: String? = null,
        limit: Int = 10
    ) = repository.replyToComment(id, cursor, limit)

}
