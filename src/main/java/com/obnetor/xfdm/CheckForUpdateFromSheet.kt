/*
 * Same bound checkManually reference as the menu variant, here for the sheet.
 */
package com.obnetor.xfdm

internal fun checkForUpdateFromSheet(viewModel: AppUpdateViewModel) =
    viewModel::checkManually
