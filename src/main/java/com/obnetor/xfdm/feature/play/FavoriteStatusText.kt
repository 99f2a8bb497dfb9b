/*
 * Maps each FavoriteStatus to display text; a new status needs a branch here.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.domain.model.detail.FavoriteStatus

fun FavoriteStatus.toText(): String = when (this) {
    FavoriteStatus.PlanToWatch -> ""
    FavoriteStatus.Watching -> ""
    FavoriteStatus.Watched -> ""
}
