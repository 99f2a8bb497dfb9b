/*
 * Exposes the view model's retryUpdate as a bound callback reference.
 */
package com.obnetor.xfdm

internal fun retryUpdateAction(viewModel: AppUpdateViewModel) =
    viewModel::retryUpdate
