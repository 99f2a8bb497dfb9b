/*
 * Four alternative states for the discover view: loading, error, empty, grid.
 */
package com.obnetor.xfdm.feature.discover

internal enum class DiscoverSurface {
    Loading,
    Error,
    Empty,
    Grid,
}
