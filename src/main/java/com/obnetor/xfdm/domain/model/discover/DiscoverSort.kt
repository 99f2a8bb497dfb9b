/*
 * Maps each sort option to a display label, a sort field and a direction. Every option sorts in
 * descending order.
 */
package com.obnetor.xfdm.domain.model.discover

enum class DiscoverSort(val label: String, val sortBy: String, val sortOrder: String) {
    Comprehensive("综合", "created_at", "desc"),
    Latest("最新", "release_date", "desc"),
    Hottest("最热", "view_count", "desc"),
    Rating("评分", "bangumi_score", "desc");
}
