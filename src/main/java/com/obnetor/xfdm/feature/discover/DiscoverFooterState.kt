/*
 * Three footer states; an exhaustive `when` over them must cover each case.
 */
package com.obnetor.xfdm.feature.discover

internal enum class DiscoverFooterState {
    Loading,
    LoadMore,
    End,
}
