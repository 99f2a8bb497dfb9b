/*
 * Visual spec for an incident error display: an icon resource, its tint color, a title and a
 * caption.
 */
package com.obnetor.xfdm.feature.status

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

internal data class IncidentErrorSpec(
    @param:DrawableRes val icon: Int,
    val tint: Color,
    val title: String,
    val caption: String
)
