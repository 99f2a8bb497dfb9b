/*
 * Hands out the view model's cancelUpdate as a bound callback reference.
 */
package com.obnetor.xfdm

internal fun cancelInstallationAction(viewModel: AppUpdateViewModel) =
    viewModel::cancelUpdate
