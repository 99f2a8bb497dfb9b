/*
 * Pairs each format filter with a display label and an API value, which is null for All.
 */
package com.obnetor.xfdm.domain.model.discover

enum class DiscoverFormat(val label: String, val apiValue: String?) {
    All("全部", null),
    Tv("TV动画", "tv"),
    Movie("剧场版", "movie"),
    Ova("OVA", "ova"),
    Web("WEB", "web");
}
