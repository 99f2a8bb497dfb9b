package com.obnetor.xfdm.feature.discover

/**
 * The three states the list footer can show.
 */
private enum class DiscoverFooterState {
    Loading,
    LoadMore,
    End,
}
