/*
 * Wraps the view model's favorite status setter as a function value; a null status is passed
 * through as is.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.domain.model.detail.FavoriteStatus

internal class SetFavoriteStatusRef(
    private val viewModel: PlayViewModel,
) : (FavoriteStatus?) -> Unit {
    override fun invoke(status: FavoriteStatus?) {
        viewModel.setFavoriteStatus(status)
    }
}
