/*
 * Wraps the Material 3 PullToRefreshBox with one remembered state that is shared by the box and
 * its custom indicator. The caller owns the refreshing flag and reacts to onRefresh.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun XfdmPullToRefreshBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    indicatorTopPadding: Dp = 0.dp,
    indicatorModifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Remembered across recompositions; a new state on each recomposition would reset the pull
    // progress mid-gesture.
    val state = rememberPullToRefreshState()

    // The indicator is centred at the top and pushed down by indicatorTopPadding before the
    // caller's modifier applies; for example, 56.dp padding keeps it below a 56.dp top bar. The
    // box and the indicator both read refreshing, so the spinner stays visible while the caller
    // reports work.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        state = state,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = state,
                isRefreshing = refreshing,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = indicatorTopPadding)
                    .then(indicatorModifier),
                containerColor = MaterialTheme.colorScheme.surface,
                color = MaterialTheme.colorScheme.primary
            )
        },
        content = content
    )
}
