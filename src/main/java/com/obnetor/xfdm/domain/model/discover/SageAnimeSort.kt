/*
 * Pairs each sort choice with a display label and its rpcValue field name.
 */
package com.obnetor.xfdm.domain.model.discover

enum class SageAnimeSort(val label: String, val rpcValue: String) {
    UpdatedAt("最近更新", "updated_at"),
    Score("评分", "bangumi_score"),
    CreatedAt("新收录", "created_at"),
}
