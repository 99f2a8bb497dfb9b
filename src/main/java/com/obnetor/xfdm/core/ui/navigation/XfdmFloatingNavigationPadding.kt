package com.obnetor.xfdm.core.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.tappableElement
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Padding of the floating navigation bar: the safe-drawing insets, plus the system-bar offset when
 * tappable system elements (a button navigation bar) occupy the bottom edge. Recomputed on every
 * composition.
 */
@Composable
fun xfdmBottomNavigationPadding(
    layoutDirection: LayoutDirection = LocalLayoutDirection.current,
): PaddingValues {
    // Start and end are resolved against the layout direction, so right-to-left layouts swap the
    // side paddings.
    val safeDrawingPadding = WindowInsets.safeDrawing.asPaddingValues()
    // Only checked for being above zero; its actual size never reaches the result.
    val tappableBottomPadding = WindowInsets.tappableElement.asPaddingValues().calculateBottomPadding()
    return NavigationPadding.paddingValues(
        safeDrawingPadding.calculateStartPadding(layoutDirection).value,
        safeDrawingPadding.calculateEndPadding(layoutDirection).value,
        safeDrawingPadding.calculateBottomPadding().value,
        tappableBottomPadding > 0.dp,
    )
}
