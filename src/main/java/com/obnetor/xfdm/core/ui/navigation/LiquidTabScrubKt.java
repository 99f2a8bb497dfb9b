/*
 * Keeps one LiquidTabScrub per call site across recompositions, built from a coroutine scope tied
 * to the composition, the last tab index, an initial position and two scale factors. The scope is
 * created once and then reused. The scrub object is rebuilt when the scope, the last index or
 * either scale factor changes. initialPosition is not compared, so a change to it alone keeps the
 * existing object.
 */
package com.obnetor.xfdm.core.ui.navigation;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.EffectsKt;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.CoroutineScope;

import r8.Ranges;

public abstract class LiquidTabScrubKt {
    public static final LiquidTabScrub rememberLiquidTabScrub(int tabCount, float initialPosition, float scaleX, float scaleY, Composer composer, int changedFlags, int defaultFlags) {
        // Bits 4 and 8 of defaultFlags mark scaleX and scaleY as omitted by the caller, and both
        // then fall back to the same factor.
        if ((defaultFlags & 4) != 0) {
            scaleX = 1.3928572F;
        }
        if ((defaultFlags & 8) != 0) {
            scaleY = 1.3928572F;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(341735103, changedFlags, -1, "com.obnetor.xfdm.core.ui.navigation.rememberLiquidTabScrub (LiquidTabScrub.kt:97)");
        }
        Object value = composer.rememberedValue();
        Composer.Companion companion = Composer.Companion_2;
        if (value == companion.getEmpty()) {
            value = EffectsKt.createCompositionCoroutineScope(EmptyCoroutineContext.INSTANCE, composer);
            composer.updateRememberedValue(value);
        }
        CoroutineScope coroutineScope = (CoroutineScope) value;
        // The index is clamped at zero, so a tabCount of 5 gives 4.0 and a tabCount of 0 or less
        // gives 0.0 rather than a negative range end.
        float lastIndex = Ranges.coerceAtLeast(tabCount - 1, 0);
        boolean scopeChanged = composer.changed(coroutineScope);
        // Compose change tracking: the scale arguments are compared only when their bits are not already known
        int scaleXBits = changedFlags & 896;
        // When the masked bits equal 256, the caller already knows scaleX changed, so
        // composer.changed is skipped but the result still counts as changed.
        boolean inputsChanged = scopeChanged | composer.changed(lastIndex) | (((scaleXBits ^ 384) > 256 && composer.changed(scaleX)) || (changedFlags & 384) == 256);
        int scaleYBits = changedFlags & 7168;
        boolean anyChanged = inputsChanged | (((scaleYBits ^ 3072) > 2048 && composer.changed(scaleY)) || (changedFlags & 3072) == 2048);
        Object value2 = composer.rememberedValue();
        // An empty slot means this is the first composition, so an object is built even when
        // nothing is flagged as changed.
        if (anyChanged || value2 == companion.getEmpty()) {
            value2 = new LiquidTabScrub(coroutineScope, initialPosition, lastIndex, scaleX, scaleY);
            composer.updateRememberedValue(value2);
        }
        LiquidTabScrub liquidTabScrub = (LiquidTabScrub) value2;
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return liquidTabScrub;
    }
}
