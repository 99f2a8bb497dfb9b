/*
 * Keeps one composable icon lambda in a static field, so every caller shares the same Function2
 * instead of building a new lambda per composition. The lambda is created once with a fixed key.
 * Compose calls its erased two-argument invoke, which unboxes the change flags and runs the typed
 * body. getIconLambda hands out that shared instance.
 */
package com.obnetor.xfdm.core.ui.component;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.painter.Painter;
import androidx.compose.ui.res.PainterResources_androidKt;
import androidx.compose.ui.unit.Dp;

import icons.AppIcons;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

// 输入控件Compose函数的单例实现
public final class InputControlSingletons {
    // 单例访问实例
    public static final InputControlSingletons instance = new InputControlSingletons();

    // 图标绘制的Lambda函数实例：以主题主色绘制18dp图标
    public static Function2 iconLambda = ComposableLambdaKt.composableLambdaInstance(61810983, false, new Function2() {
        @Override
        public Object invoke(Object composer, Object changed) {
            // Compose passes boxed arguments here, so the composer is cast and the flag is unboxed
            // to an int before delegating.
            return invoke((Composer) composer, ((Number) changed).intValue());
        }

        public final Unit invoke(Composer composer, int changed) {
            // When the low two bits of changed equal 2, shouldExecute may skip the body.
            // skipToGroupEnd then moves the composer past this group so the next group still lines
            // up.
            if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(61810983, changed, -1, "com.obnetor.xfdm.core.ui.component.ComposableSingletons$XfdmInputControlsKt.lambda$61810983.<anonymous> (XfdmInputControls.kt:536)");
            }
            // The resource id is read from AppIcons on every execution, so the icon shown follows
            // whatever getIconRes returns at that moment.
            Painter painter = PainterResources_androidKt.painterResource(AppIcons.instance.getIconRes(), composer, 0);

            ColorScheme colorScheme = MaterialTheme.INSTANCE.getColorScheme(composer, 6);
            long primaryColor = colorScheme.getPrimary_0d7_KjU();
            // The content description is null, so accessibility services get no label for this
            // icon.
            IconKt.Icon_ww6aTOc(painter, null, SizeKt.size_3ABfNKs(Modifier.Companion, Dp.constructor_impl((float) 18)), primaryColor, composer, Painter.$stable | 432, 0);

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return Unit.INSTANCE;
        }
    });

    /**
     * Returns the shared static lambda, so its identity stays stable across calls and
     * recompositions.
     */
    public final Function2 getIconLambda() {
        return iconLambda;
    }
}
