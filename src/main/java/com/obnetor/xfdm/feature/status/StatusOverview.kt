/*
 * Headline summary that buildOverview produces: title, caption, tone and drawable icon.
 */
package com.obnetor.xfdm.feature.status

import androidx.annotation.DrawableRes

internal data class StatusOverview(
    val title: String,
    val caption: String,
    val tone: StatusTone,
    @param:DrawableRes val icon: Int,
)
