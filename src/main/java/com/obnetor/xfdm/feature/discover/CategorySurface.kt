/*
 * Four surface states; an exhaustive `when` over them must cover each one.
 */
package com.obnetor.xfdm.feature.discover

internal enum class CategorySurface {
    Loading,
    Error,
    Empty,
    List,
}
