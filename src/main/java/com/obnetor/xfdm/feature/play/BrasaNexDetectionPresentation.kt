/*
 * Groups the color, Int icon, title and body text shown together.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.ui.graphics.Color

internal data class BrasaNexDetectionPresentation(
    val color: Color,
    val icon: Int,
    val title: String,
    val body: String
)
