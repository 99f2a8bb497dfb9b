/*
 * Three category modes; an exhaustive `when` over them must cover each.
 */
package com.obnetor.xfdm.feature.discover

enum class CategoryMode {
    Tag,
    RecentlyUpdated,
    Sage,
}
