/*
 * Binds the badges page to its view model, which Hilt supplies unless a caller passes one.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** The "my badges" page of the profile: MyBadgesScreen on MyBadgesViewModel's state. */
@Composable
internal fun MyBadgesRoute(
    onBack: () -> Unit,
    viewModel: MyBadgesViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Retry runs the server refresh again.
    MyBadgesScreen(
        state = state,
        onBack = onBack,
        onRetry = viewModel::refresh,
        onWear = viewModel::wear,
        onUnwear = viewModel::unwear,
    )
}
