/*
 * Names the four surfaces a ranking screen can be in: loading, error, empty or content.
 */
package com.obnetor.xfdm.feature.ranking

internal enum class RankingSurface {
    Loading,
    Error,
    Empty,
    Content
}
