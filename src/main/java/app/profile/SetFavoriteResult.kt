package app.profile

import com.obnetor.xfdm.domain.model.detail.FavoriteStatus

/**
 * Success carries the stored status; null means the anime is no longer a favourite.
 */
sealed interface SetFavoriteResult {
    data class Success(val status: FavoriteStatus?) : SetFavoriteResult

    data class Failure(val code: String, val message: String) : SetFavoriteResult
}
