/*
 * Supplies the menu's update check as a bound checkManually reference.
 */
package com.obnetor.xfdm

internal fun checkForUpdateFromMenu(viewModel: AppUpdateViewModel) =
    viewModel::checkManually
