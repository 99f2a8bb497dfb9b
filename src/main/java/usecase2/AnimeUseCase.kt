/*
 * Passes an id straight to CommentRepository.deleteComment and returns its result.
 */
package usecase2

import com.obnetor.xfdm.domain.repository.CommentRepository

class AnimeUseCase(
    private val repository: CommentRepository) {

    suspend fun getAnime(id: Long) = repository.deleteComment(id)

}
