/*
 * Keeps one cached composable lambda that draws the notification icon, so callers reuse a single
 * function object rather than building a new one. The lambda passes its composer and change flags
 * on to NotificationIconContent, which either emits the icon or skips its group.
 */
package com.obnetor.xfdm.feature.notification;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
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

import theme.SpacingTokens;

public final class NotificationScreenSingletons {
    public static final NotificationScreenSingletons instance = new NotificationScreenSingletons();
    /**
     * The key here is also passed to traceEventStart in NotificationIconContent, which ties the
     * trace events to this lambda.
     */
    public static Function2 notificationIconLambda = ComposableLambdaKt.composableLambdaInstance(1078455985, false, new Function2() {
        @Override
        public final Object invoke(Object composer, Object changed) {
            return NotificationScreenSingletons.NotificationIconContent((Composer) composer, ((Integer) changed).intValue());
        }
    });

    public final Function2 getNotificationIconLambda() {
        return notificationIconLambda;
    }

    public static final Unit NotificationIconContent(Composer composer, int i) {
        // When (i & 3) equals 2, as for i = 2, the composer may skip the body, and the else branch
        // then keeps the prior output through skipToGroupEnd. Other values, such as 0 or 1, pass
        // true and ask for the body to run.
        if (composer.shouldExecute((i & 3) != 2, i & 1)) {
            // Both trace calls depend on isTraceInProgress, so a start is never left without its
            // end.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1078455985, i, -1, "com.obnetor.xfdm.feature.notification.ComposableSingletons$NotificationScreenKt.lambda$1078455985.<anonymous> (NotificationScreen.kt:238)");
            }
            // The icon has a null content description. The icon padding token comes first and the
            // 32 dp size after it, so the padding lies outside the 32 dp box. The tint is the
            // theme's primary color.
            IconKt.Icon_ww6aTOc_3(PainterResources_androidKt.painterResource(AppIcons.iconResources.getNotificationIcon(), composer, 0), (String) null, SizeKt.size_3ABfNKs(PaddingKt.padding_3ABfNKs(Modifier.Companion_2, SpacingTokens.INSTANCE.getIconPadding()), Dp.constructor_impl(32)), MaterialTheme.INSTANCE.getColorScheme(composer, 6).getPrimary_0d7_KjU(), composer, Painter.$stable | 48, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
