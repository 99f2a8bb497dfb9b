/*
 * Builds padding for a floating navigation bar from the current window insets. Start, end and
 * bottom come from the safe-drawing insets. Start and end are resolved against the layout
 * direction. NavigationPadding.paddingValues also receives a flag for whether the tappable-element
 * insets have any bottom padding. No value is remembered here, so the padding is recomputed on
 * every call.
 */
package com.obnetor.xfdm.core.ui.navigation;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.foundation.layout.WindowInsets;
import androidx.compose.foundation.layout.WindowInsetsKt;
import androidx.compose.foundation.layout.WindowInsets_androidKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.platform.CompositionLocalsKt;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.LayoutDirection;

public abstract class XfdmFloatingNavigationPaddingKt {
    public static final PaddingValues rememberXfdmFloatingNavigationPadding(LayoutDirection layoutDirection, Composer composer, int changedFlags, int defaultFlags) {
        // Bit 1 of defaultFlags means the caller left out layoutDirection, so it is read from the
        // composition-local layout direction.
        if ((defaultFlags & 1) != 0) {
            layoutDirection = composer.consume(CompositionLocalsKt.getLocalLayoutDirection());
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-205227394, changedFlags, -1, "com.obnetor.xfdm.core.ui.navigation.rememberXfdmFloatingNavigationPadding (XfdmFloatingNavigationPadding.kt:66)");
        }
        WindowInsets.Companion companion = WindowInsets.Companion_2;
        // The start and end sides depend on direction, so in right-to-left layouts they map to the
        // right and left insets instead of the left and right ones.
        PaddingValues safeDrawingPadding = WindowInsetsKt.asPaddingValues(WindowInsets_androidKt.getSafeDrawing(companion, composer, 6), composer, 0);
        // Only the bottom edge of the tappable insets is used. A value of 0.dp makes the flag
        // false, and 48.dp makes it true.
        float tappableBottomPadding = WindowInsetsKt.asPaddingValues(WindowInsets_androidKt.getTappableElement(companion, composer, 6), composer, 0).calculateBottomPadding_D9Ej5fM();
        // The last argument is true when tappable system elements occupy the bottom edge
        PaddingValues navigationPadding = NavigationPadding.INSTANCE.paddingValues(PaddingKt.calculateStartPadding(safeDrawingPadding, layoutDirection), PaddingKt.calculateEndPadding(safeDrawingPadding, layoutDirection), safeDrawingPadding.calculateBottomPadding_D9Ej5fM(), Dp.compareTo_0680j_4_2(tappableBottomPadding, Dp.constructor_impl(0)) > 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return navigationPadding;
    }
}
