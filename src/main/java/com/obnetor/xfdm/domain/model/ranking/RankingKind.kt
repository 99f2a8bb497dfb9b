/*
 * Lists the ranking list kinds, each paired with a snake_case string key.
 */
package com.obnetor.xfdm.domain.model.ranking

enum class RankingKind(val key: String) {
    TrendingWeek("trending_week"),
    Rating("rating"),
    Rising("rising"),
    HiddenGem("hidden_gem"),
    DanmakuHeat("danmaku_heat"),
    ;

    companion object
}
