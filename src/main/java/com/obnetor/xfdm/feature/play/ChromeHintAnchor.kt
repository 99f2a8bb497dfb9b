/*
 * Pairs a layout's coordinates with its bounds in root space, so a hint can be placed against that
 * element.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

data class ChromeHintAnchor(
    val coordinates: LayoutCoordinates,
    val boundsInRoot: Rect,
) {
    companion object {
        /**
         * The bounds are read once at this call and stay a fixed snapshot if the layout later
         * moves.
         */
        fun create(coordinates: LayoutCoordinates): ChromeHintAnchor {
            return ChromeHintAnchor(
                coordinates = coordinates,
                boundsInRoot = coordinates.boundsInRoot(),
            )
        }
    }
}
